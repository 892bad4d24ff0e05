/*
 * Shows the details of one delivery request loaded from the server, and lets the client rate it
 * once it is finished. onCreate binds the views, sets up the destination list and calls
 * carregarDados, which issues a Volley GET while no data is cached. The success callback decodes
 * the response into objSolicitacaoCliente, and exibirDados then fills every view from that object.
 * The rating button validates the stars, POSTs the rating, and on success stores the returned
 * evaluation and makes the form read-only. Both requests share one progress dialog and one
 * request-tag scheme, and the pause/destroy hook cancels them by tag.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class EntregaSolicitacaoDetalheActivity extends BaseActivity {

    private static final String TAG = SolicitacaoDetalheActivity.class.getSimpleName();

    public static final int REQUEST_CRUD = 1001;

    private TextView textCriadaDatahora;
    private TextView textOrigemEndereco;
    private TextView textOrigemObs;
    private TextView textOrigemDatahora;
    private TextView textOrigemContato;
    private TextView textOrigemEmail;
    private TextView textOrigemCelular;
    private TextView textOrigemPrestador;
    private TextView textOrigemVeiculo;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textTipoServico;
    private TextView textFormaPagamento;
    private EditText editComentario;
    private TextView textComentario;
    private RatingBar ratingNota;
    private Button btnNota;
    private ViewGroup viewLayoutOrigemPrestador;
    private ViewGroup viewLayoutOrigemContato;
    private ViewGroup viewLayoutAvaliacao;
    private RecyclerView recyclerViewDestinos;
    private ImageButton btnChat;

    /**
     * Request ID read from the launching intent; when the extra is absent it stays 0, and 0 is
     * still sent to the server as solicitacaoID.
     */
    private long solicitacaoId;

    /**
     * Shared by the lookup and the rating requests; each call to ProgressDialog.show replaces the
     * reference, and every callback and the pause/destroy hook dismiss whichever dialog is
     * current.
     */
    private ProgressDialog progressDialog;
    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Null until the detail request succeeds, and used as a cache: carregarDados renders it
     * directly instead of fetching again, and the rating callback stores the new evaluation on it.
     */
    private SolicitacaoClienteEntrega objSolicitacaoCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrega_solicitacao_detalhe);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        //atributos
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // The key is shared with ChatActivity's intent in btnChatClickListener, so both screens
        // read the request ID under the same extra name.
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);

        //layouts componentes
        textCriadaDatahora = (TextView) findViewById(R.id.entrega_detalhe_text_criada_datahora);
        textOrigemEndereco = (TextView) findViewById(R.id.entrega_detalhe_text_origem_endereco);
        textOrigemObs = (TextView) findViewById(R.id.entrega_detalhe_text_origem_obs);
        textOrigemDatahora = (TextView) findViewById(R.id.entrega_detalhe_text_origem_datahora);
        textOrigemContato = (TextView) findViewById(R.id.entrega_detalhe_text_origem_contato);
        textOrigemEmail = (TextView) findViewById(R.id.entrega_detalhe_text_origem_contato_email);
        textOrigemCelular = (TextView) findViewById(R.id.entrega_detalhe_text_origem_contato_celular);
        textOrigemPrestador = (TextView) findViewById(R.id.entrega_detalhe_text_origem_prestador);
        textOrigemVeiculo = (TextView) findViewById(R.id.entrega_detalhe_text_origem_veiculo);
        textStatus = (TextView) findViewById(R.id.entrega_detalhe_text_status);
        textNumeroPedido = (TextView) findViewById(R.id.entrega_detalhe_text_numero_pedido);
        textValor = (TextView) findViewById(R.id.entrega_detalhe_text_valor);
        textTipoServico = (TextView) findViewById(R.id.entrega_detalhe_text_tipo_servico);
        textFormaPagamento = (TextView) findViewById(R.id.entrega_detalhe_text_forma_pagamento);
        ratingNota = (RatingBar) findViewById(R.id.entrega_detalhe_rating_nota);
        editComentario = (EditText) findViewById(R.id.entrega_detalhe_edit_comentario);
        viewLayoutOrigemPrestador = (ViewGroup) findViewById(R.id.entrega_detalhe_layout_origem_prestador);
        viewLayoutOrigemContato = (ViewGroup) findViewById(R.id.entrega_detalhe_layout_origem_contato);
        viewLayoutAvaliacao = (ViewGroup) findViewById(R.id.entrega_detalhe_layout_avaliacao);
        btnNota = (Button) findViewById(R.id.entrega_detalhe_btn_nota);
        textComentario = (TextView) findViewById(R.id.entrega_detalhe_text_comentario);
        recyclerViewDestinos = (RecyclerView) findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
        btnChat = (ImageButton) findViewById(R.id.entrega_detalhe_btn_chat);

        //layout recyclerview
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerViewDestinos.setLayoutManager(linearLayoutManager);
        recyclerViewDestinos.setHasFixedSize(false);
        recyclerViewDestinos.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        btnChat.setOnClickListener(btnChatClickListener);
        btnNota.setOnClickListener(btnNotaClickListener);

        // Must run after every view lookup above, because the success path of the fetch writes
        // into these views.
        carregarDados();
    }

    @Override
    protected void onPause_onDestroy() {
        //cancelar request
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR", "NOTA_ENVIAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Retry from the error view also comes through here. After a failed first load
     * objSolicitacaoCliente is still null, so a retry triggers a fresh GET rather than rendering
     * stale data.
     */
    private void carregarDados() {
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
        }
    }

    /**
     * Requires objSolicitacaoCliente to be non-null; it is only called after a successful decode
     * or from carregarDados when the cache is set.
     */
    private void exibirDados() {
        exibirChat();

        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();

        textNumeroPedido.setText(String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        textCriadaDatahora.setText(getDateText(objSolicitacao.getDataHoraCriacao()));
        // The format resource receives the currency string and the total as its two arguments.
        textValor.setText(String.format(getString(R.string.valor), getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textTipoServico.setText(objSolicitacaoCliente.getServicoNome());

        if (objSolicitacaoCliente.getObjFormaPagamento() != null) {
            textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
            // Clears any icon from an earlier render first, so a stale icon does not stay visible
            // while the new one loads or if the new load fails.
            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            //icone forma pagamento
            if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
                final int TAM_ICON_DP = 16;
                // The icon is requested at 16 dp converted to pixels, so Glide decodes it square
                // at the size it will be drawn at beside the text.
                int TAM_ICON_PX = AppUtil.convertDpToPx(activity, TAM_ICON_DP);

                //get icone forma pagamento
                Glide.with(activity).asDrawable().load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                        .thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE).apply(new RequestOptions().override(TAM_ICON_PX, TAM_ICON_PX)).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Places the loaded icon to the left of the payment description, at the
                        // intrinsic bounds of the resized drawable.
                        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        } else {
            // With no payment method, both the text and the icon are cleared, so nothing from a
            // previous render remains.
            textFormaPagamento.setText(null);
            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        textOrigemEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObs.setText(objSolicitacao.getOrigemObservacao());
        textOrigemDatahora.setText(getDateText(objSolicitacao.getDataHoraColeta()));

        // The contact block is hidden only when name, email and mobile are all empty; if any one
        // is present, the whole block is shown and the empty fields are still assigned.
        if (TextUtils.isEmpty(objSolicitacao.getNomeContato()) && TextUtils.isEmpty(objSolicitacao.getEmailContato()) && TextUtils.isEmpty(objSolicitacao.getCelularContato())) {
            viewLayoutOrigemContato.setVisibility(View.GONE);
        } else {
            viewLayoutOrigemContato.setVisibility(View.VISIBLE);

            textOrigemContato.setText(objSolicitacao.getNomeContato());
            textOrigemEmail.setText(objSolicitacao.getEmailContato());
            // The raw mobile number is formatted with the telephone mask before display.
            textOrigemCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objSolicitacao.getCelularContato()));
        }

        PrestadorVeiculo objPrestadorVeiculo = objSolicitacaoCliente.getObjPrestadorVeiculo();

        //layout prestador/veiculo, verifica se tem prestador ou nao, se tiver exibe
        if (objPrestadorVeiculo != null) {
            viewLayoutOrigemPrestador.setVisibility(View.VISIBLE);
            textOrigemPrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textOrigemVeiculo.setText(objPrestadorVeiculo.getVeiculoEntregaDesc());
        } else {
            viewLayoutOrigemPrestador.setVisibility(View.GONE);
        }

        //setVisible campos
        AppUtil.setVisibleTextView(textOrigemObs);
        AppUtil.setVisibleTextView(textOrigemDatahora);
        AppUtil.setVisibleTextView(textOrigemContato);
        AppUtil.setVisibleTextView(textOrigemEmail);
        AppUtil.setVisibleTextView(textOrigemCelular);

        //exibe layout de avaliacao somente para o status 4
        if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == Constantes.Status.ENTREGA_SOLICITACAO_FINALIZADA) {
            //layout de avaliacao visible
            viewLayoutAvaliacao.setVisibility(View.VISIBLE);

            exibirAvaliacao();
        } else {
            //layout avaliacao invisible
            viewLayoutAvaliacao.setVisibility(View.GONE);
        }

        //recyclerViewDestinos
        recyclerViewDestinos.setAdapter(new EntregaDestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino(), listDestinoClickListener, null));
    }

    private String getDateText(Date date) {
        // A missing date shows as an empty string instead of being passed to the formatter.
        return date == null ? "" : AppUtil.formatDateTime(date);
    }

    /**
     * Opens the per-destination screen with the full request object and the tapped destination, so
     * that screen does not need to fetch anything itself.
     */
    private RecyclerViewListenerHack.OnClickListener listDestinoClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
        @Override
        public void onClickListener(View view, int position, DestinoMercadoria objItem) {
            Intent intent = new Intent(activity, EntregaDetalheActivity.class);
            intent.putExtra(SolicitacaoClienteEntrega.EXTRA_KEY, objSolicitacaoCliente);
            intent.putExtra(DestinoMercadoria.EXTRA_KEY, objItem);
            startActivity(intent);
        }
    };

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, ChatActivity.class);
            // The chat screen receives the request ID, the delivery type constant and the whole
            // request object.
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            intent.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, Constantes.Tipos.SOLICITACAO_ENTREGA);
            intent.putExtra(SolicitacaoClienteEntrega.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    private boolean avaliado() {
        // Counts as rated only when an evaluation exists and its ID is positive. An evaluation
        // object with ID 0, or any negative ID, is treated as not yet rated.
        return objSolicitacaoCliente.getObjAvaliacao() != null && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    private boolean validar() {
        boolean isValid = true;

        // Any rating below one star is rejected with a toast, for example 0 or 0.5.
        if (ratingNota.getRating() < 1) {
            Toast.makeText(activity, R.string.msg_avaliacao_nota_vazio, Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }

    private void consultarSolicitacao() {
        //progress status
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);
        hideErrorView();
        // The data area stays hidden until the success callback turns it back on. On error it
        // remains hidden and the error view takes its place.
        setViewDataVisible(false);

        String url = getString(R.string.server_url_webservices) + "Cliente/DetalheEntrega";

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("solicitacaoID", String.valueOf(solicitacaoId));

        // This GET carries solicitacaoID in the parameter map. The tag "SOLICITACAO_CONSULTAR" is
        // what onPause_onDestroy uses to cancel it.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, paramsMap, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The payload sits under the "SolicitacaoClienteEntrega" key. If that key is absent,
            // getString throws JSONException before anything is cached or shown.
            objSolicitacaoCliente = SolicitacaoClienteEntrega.decodeJson(jsonObject.getString("SolicitacaoClienteEntrega"));

            // The data area is made visible before rendering, undoing the hide done in
            // consultarSolicitacao.
            setViewDataVisible(true);
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage errorMsg) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMsg);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            //exibe msg erro
            String errorText = errorMsg.getMessage();

            // An empty server message falls back to the screen's default error text.
            if (errorText.isEmpty()) {
                errorText = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }

            // The retry goes through carregarDados, which fetches again because the cache is still
            // unset.
            showErrorView(errorText, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Only the rated case changes views: stars are filled and disabled, the saved comment is shown
     * as text, and the input and button are hidden. When not rated, the views keep their layout
     * defaults.
     */
    private void exibirAvaliacao() {
        if (avaliado()) {
            ratingNota.setRating(objSolicitacaoCliente.getObjAvaliacao().getNota());
            ratingNota.setEnabled(false);

            textComentario.setText(objSolicitacaoCliente.getObjAvaliacao().getComentario());
            textComentario.setVisibility(View.VISIBLE);

            editComentario.setVisibility(View.GONE);
            btnNota.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener btnNotaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // The float rating is truncated to an int, so 3.5 stars is sent as 3.
                int nota = (int) ratingNota.getRating();
                String comentario = editComentario.getText().toString();
                // The client ID comes from app preferences under "USUARIO_ID"; when it is missing,
                // 0 is sent.
                long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

                //url, params
                String url = getString(R.string.server_url_webservices) + "Avaliacao/";
                Map<String, String> paramsMap = new HashMap<>();

                paramsMap.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
                paramsMap.put("ClienteID", String.valueOf(clienteID));
                paramsMap.put("Nota", String.valueOf(nota));
                paramsMap.put("Comentario", comentario);
                paramsMap.put("DePara", "CP");

                //ID da avaliacao, para modo edicao
                if (avaliado()) {
                    // AvaliacaoID is added only when an evaluation with a positive ID already
                    // exists; otherwise the POST carries no ID.
                    paramsMap.put("AvaliacaoID", String.valueOf(objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID()));
                }

                //progress dialog
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_avaliacao_processando), true, false);

                // The POST uses the tag "NOTA_ENVIAR", which onPause_onDestroy cancels.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, paramsMap, notaVolleyCallback, "NOTA_ENVIAR");
            }
        }
    };

    private VolleyCallback notaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Gson maps the "Avaliacao" JSON string onto Avaliacao. Storing it on the cached
            // request makes avaliado() true whenever the returned ID is positive.
            Avaliacao objAvaliacao = new Gson().fromJson(jsonObject.getString("Avaliacao"), Avaliacao.class);
            objSolicitacaoCliente.setObjAvaliacao(objAvaliacao);
            // The application context is used for the toast, so it does not depend on this
            // activity.
            Toast.makeText(getApplicationContext(), R.string.msg_avaliacao_ok_default, Toast.LENGTH_LONG).show();

            // Re-runs the read-only switch, which locks the stars and hides the input once the
            // stored evaluation counts as rated.
            exibirAvaliacao();
        }

        @Override
        public void onError(ErrorMessage errorMsg) {
            LogUtil.d(TAG, "notaVolleyCallback: onError: " + errorMsg);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            //exibe msg erro
            String errorText = errorMsg.getMessage();

            // An empty server message falls back to the default rating error text.
            if (errorText.isEmpty()) {
                errorText = getString(R.string.msg_avaliacao_erro_default);
            }

            // Errors appear only as a toast; the form stays editable, so the user can press the
            // button again.
            Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
        }
    };

    private void exibirChat() {
        // The chat button is shown only when the "EXIBE_CHAT_ENTREGA" preference is true (default
        // false) and at least one of the two chat checks on the request returns true.
        if (sharedPreferences.getBoolean("EXIBE_CHAT_ENTREGA", false) && (objSolicitacaoCliente.showChatColetaClientePrestador() || objSolicitacaoCliente.showChatColetaAdmin())) {
            btnChat.setVisibility(View.VISIBLE);
        } else {
            btnChat.setVisibility(View.GONE);
        }
    }
}
