/*
 * Shows the read-only detail screen for one delivery destination of a delivery request. Both
 * objects come in as serialized intent extras in onCreate, which binds every view and then calls
 * exibirDados once to fill them. exibirDados shows or hides the contact, service-provider and
 * goods sections according to which data is present, and exibirChat decides whether the chat
 * button appears. The button's listener opens ChatActivity with the request and destination IDs
 * and both extras, so the chat screen receives the same data this screen was given.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.MercadoriaDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.Date;

public class EntregaDetalheActivity extends BaseActivity {

    private static final String TAG = SolicitacaoDetalheActivity.class.getSimpleName();

    public static final int REQUEST_CRUD = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextView textNumeroDestino,
            textNumeroPedido,
            textCriadaDatahora,
            textDestinoEndereco,
            textDestinoObs,
            textDestinoDatahora,
            textStatus,
            textTipoServico,
            textDestinoContato,
            textDestinoEmail,
            textDestinoCelular,
            textDestinoPrestador,
            textDestinoVeiculo,
            textVolumesValor,
            textVolumesQtde,
            textVolumesPesoTotal,
            textVolumesPesoCubado,
            textVolumesPesoTaxado;

    private RecyclerView recyclerViewVolumes;

    private ViewGroup viewLayoutDestinoPrestador,
            viewLayoutDestinoContato,
            viewLayoutMercadorias;

    private ProgressDialog progressDialog;

    private ImageButton btnChat;

    /**
     * Destination with its goods list and optional provider/vehicle, read from the intent;
     * exibirDados dereferences it without a null check, so the launching intent must carry
     * DestinoMercadoria.EXTRA_KEY.
     */
    private DestinoMercadoria objDestinoMercadoria;
    /**
     * Used only in exibirChat, to read the request status, and forwarded unchanged to
     * ChatActivity.
     */
    private SolicitacaoClienteEntrega objSolicitacaoClienteEntrega;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_detalhe);

        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Both extras are cast straight to their types, so an extra stored under these keys with a
        // different Serializable class throws ClassCastException here.
        objSolicitacaoClienteEntrega = (SolicitacaoClienteEntrega) getIntent().getSerializableExtra(SolicitacaoClienteEntrega.EXTRA_KEY);
        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);

        textNumeroDestino = (TextView)findViewById(R.id.entrega_detalhe_text_numero_destino);
        textCriadaDatahora = (TextView)findViewById(R.id.entrega_detalhe_text_criada_datahora);
        textDestinoEndereco = (TextView)findViewById(R.id.entrega_detalhe_text_destino_endereco);
        textDestinoObs = (TextView)findViewById(R.id.entrega_detalhe_text_destino_obs);
        textDestinoDatahora = (TextView)findViewById(R.id.entrega_detalhe_text_destino_datahora);
        textDestinoContato = (TextView)findViewById(R.id.entrega_detalhe_text_destino_contato);
        textDestinoEmail = (TextView)findViewById(R.id.entrega_detalhe_text_destino_contato_email);
        textDestinoCelular = (TextView)findViewById(R.id.entrega_detalhe_text_destino_contato_celular);
        textDestinoPrestador = (TextView)findViewById(R.id.entrega_detalhe_text_destino_prestador);
        textDestinoVeiculo = (TextView)findViewById(R.id.entrega_detalhe_text_destino_veiculo);
        textStatus = (TextView)findViewById(R.id.entrega_detalhe_text_status);
        textNumeroPedido = (TextView)findViewById(R.id.entrega_detalhe_text_numero_pedido);
        textTipoServico = (TextView)findViewById(R.id.entrega_detalhe_text_tipo_servico);
        textVolumesValor = (TextView)findViewById(R.id.entrega_detalhe_text_valor_total);
        textVolumesQtde = (TextView)findViewById(R.id.entrega_detalhe_text_qtde_total);
        textVolumesPesoTotal = (TextView)findViewById(R.id.entrega_detalhe_text_peso_total);
        textVolumesPesoCubado = (TextView)findViewById(R.id.entrega_detalhe_text_peso_cubado);
        textVolumesPesoTaxado = (TextView)findViewById(R.id.entrega_detalhe_text_peso_taxado);
        recyclerViewVolumes = (RecyclerView)findViewById(R.id.entrega_detalhe_recyclerView_volumes);

        viewLayoutDestinoPrestador = (ViewGroup)findViewById(R.id.entrega_detalhe_layout_destino_prestador);
        viewLayoutDestinoContato = (ViewGroup)findViewById(R.id.entrega_detalhe_layout_destino_contato);
        viewLayoutMercadorias = (ViewGroup)findViewById(R.id.entrega_detalhe_layout_mercadorias);
        btnChat = (ImageButton)findViewById(R.id.entrega_detalhe_btn_chat);

        // A vertical linear list with dividers; setHasFixedSize(false) tells RecyclerView that the
        // adapter's contents may change its size, since the goods list can be any length.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewVolumes.setLayoutManager(layoutManager);
        recyclerViewVolumes.setHasFixedSize(false);

        recyclerViewVolumes.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        btnChat.setOnClickListener(btnChatClickListener);

        // Runs last because it writes into every view found above and sets the chat button that
        // was just given its listener.
        exibirDados();
    }

    private void exibirDados() {
        // Chat visibility is settled first; it does not depend on the destination fields filled
        // below.
        exibirChat();

        // Nearly every text on the screen, including the goods totals, comes from this one object
        // rather than being computed here.
        DestinoCompleto objDestino = objDestinoMercadoria.getObjDestino();

        textNumeroDestino.setText(String.valueOf(objDestino.getDestinoID()));
        textNumeroPedido.setText(String.valueOf(objDestino.getSolicitacaoID()));
        textStatus.setText(objDestino.getStatusDestinoDesc());
        // Creation and arrival times can be null; getDateText turns those into an empty string
        // instead of failing in the formatter.
        textCriadaDatahora.setText(getDateText(objDestino.getDataHoraCriacao()));
        textTipoServico.setText(objDestino.getServicoNome());
        textDestinoEndereco.setText(objDestino.getDestinoEndereco());
        textDestinoObs.setText(objDestino.getObservacao());
        textDestinoDatahora.setText(getDateText(objDestino.getDataHoraChegada()));

        // TextUtils.isEmpty counts both null and "" as empty, so the contact block is hidden only
        // when name, email and mobile are all missing; with only an email present, for example,
        // the block shows and the other two fields get empty text.
        if (TextUtils.isEmpty(objDestino.getNomeContato()) && TextUtils.isEmpty(objDestino.getEmailContato()) && TextUtils.isEmpty(objDestino.getCelularContato())) {
            viewLayoutDestinoContato.setVisibility(View.GONE);
        }
        else {
            viewLayoutDestinoContato.setVisibility(View.VISIBLE);

            textDestinoContato.setText(objDestino.getNomeContato());
            textDestinoEmail.setText(objDestino.getEmailContato());
            // Same object as objDestino, read again through objDestinoMercadoria; the raw mobile
            // number is formatted with the TEL mask before display.
            textDestinoCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objDestinoMercadoria.getObjDestino().getCelularContato()));
        }

        PrestadorVeiculo objPrestadorVeiculo = objDestinoMercadoria.getObjPrestadorVeiculo();

        // A destination not yet assigned to a provider has no PrestadorVeiculo, so the
        // provider/vehicle block is hidden instead of showing blank names.
        if (objPrestadorVeiculo != null) {
            viewLayoutDestinoPrestador.setVisibility(View.VISIBLE);
            textDestinoPrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textDestinoVeiculo.setText(objPrestadorVeiculo.getVeiculoEntregaDesc());
        }
        else {
            viewLayoutDestinoPrestador.setVisibility(View.GONE);
        }

        // A null list and an empty list are treated alike: the whole goods section, totals
        // included, is hidden and no adapter is attached to the RecyclerView.
        if (objDestinoMercadoria.getLstMercadoria() != null && objDestinoMercadoria.getLstMercadoria().size() > 0) {
            viewLayoutMercadorias.setVisibility(View.VISIBLE);

            // The value string resource takes two arguments, the currency symbol and the total;
            // the three weight lines reuse one weight resource with a single argument each.
            textVolumesValor.setText(this.getString(R.string.valor, getString(R.string.moeda), objDestino.getValorTotal()));
            textVolumesQtde.setText(String.valueOf(objDestino.getQuantidadeTotal()));
            textVolumesPesoTotal.setText(this.getString(R.string.peso, objDestino.getPesoTotal()));
            textVolumesPesoCubado.setText(this.getString(R.string.peso, objDestino.getPesoCubado()));
            textVolumesPesoTaxado.setText(this.getString(R.string.peso, objDestino.getPesoTaxado()));

            // The adapter is created only when there is at least one item, so in the hidden case
            // the RecyclerView never receives an adapter.
            MercadoriaDetalheAdapter adapter = new MercadoriaDetalheAdapter(activity, objDestinoMercadoria.getLstMercadoria());

            recyclerViewVolumes.setAdapter(adapter);
        }
        else {
            viewLayoutMercadorias.setVisibility(View.GONE);
        }

        // Called after every text has been set so that AppUtil sees the final content of each of
        // these five fields; it runs even when the contact section itself is already GONE.
        AppUtil.setVisibleTextView(textDestinoObs);
        AppUtil.setVisibleTextView(textDestinoDatahora);
        AppUtil.setVisibleTextView(textDestinoContato);
        AppUtil.setVisibleTextView(textDestinoEmail);
        AppUtil.setVisibleTextView(textDestinoCelular);
    }

    /**
     * Keeps null dates out of AppUtil.formatDateTime; null gives "" and any other date is
     * formatted.
     */
    private String getDateText(Date data) {
        return data == null ? "" : AppUtil.formatDateTime(data);
    }

    private void exibirChat() {
        // All three conditions must hold: the stored EXIBE_CHAT_ENTREGA flag (false when never
        // saved), the request being in progress, and either chat kind allowed by the destination.
        // Because && short-circuits, objSolicitacaoClienteEntrega is only dereferenced once the
        // preference is true.
        if (sharedPreferences.getBoolean("EXIBE_CHAT_ENTREGA", false) &&
                objSolicitacaoClienteEntrega.getObjSolicitacao().getStatusSolicitacaoID() == Constantes.Status.ENTREGA_SOLICITACAO_EM_ANDAMENTO &&
                (objDestinoMercadoria.showChatEntregaClientePrestador() || objDestinoMercadoria.showChatEntregaAdmin())) {
            btnChat.setVisibility(View.VISIBLE);
        }
        else {
            btnChat.setVisibility(View.GONE);
        }
    }

    /*
     * Events
     */
    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The chat screen receives both IDs as plain extras and also the full objects, keyed
            // by the same EXTRA_KEY constants this activity reads them from.
            Intent i = new Intent(activity, ChatActivity.class);
            i.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objDestinoMercadoria.getObjDestino().getSolicitacaoID());
            i.putExtra("EXTRA_DESTINO_ID", objDestinoMercadoria.getObjDestino().getDestinoID());
            // Marks the chat as belonging to a delivery-type request, as opposed to other request
            // types that share ChatActivity.
            i.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, Constantes.Tipos.SOLICITACAO_ENTREGA);
            i.putExtra(SolicitacaoClienteEntrega.EXTRA_KEY, objSolicitacaoClienteEntrega);
            i.putExtra(DestinoMercadoria.EXTRA_KEY, objDestinoMercadoria);
            startActivity(i);
        }
    };
}
