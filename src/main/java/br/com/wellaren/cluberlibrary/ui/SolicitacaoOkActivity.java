/*
 * Shows a finished ride from the SolicitacaoCliente, PrestadorVeiculo and ModelAnuncios intent
 * extras, and forwards all three to the rating screen. The value, payment method, driver block and
 * ads are filled once, in onCreate. The driver and ads extras are null-checked before use, but the
 * request extra is dereferenced directly. The rating screen is started for a result, and only
 * RESULT_OK closes this screen, so leaving the rating without sending it returns the user here.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * End of a ride (status 4), opened by the map while the ride has no rating: value (a tap opens its
 * breakdown), payment, driver and the end-of-ride ads. Rating opens AvaliacaoActivity; a sent rating
 * closes this screen.
 */
public class SolicitacaoOkActivity extends BaseActivity {

    /**
     * Passed to AnuncioActivity.shouldAndOpenActivity to identify this screen.
     */
    private static final String TAG = SolicitacaoOkActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to recognise the rating screen's answer.
     */
    private static final int REQUEST_AVALIACAO = 1001;

    /**
     * Held so the anonymous listeners can use the activity as a Context.
     */
    private Activity activity;
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    private ModelAnuncios objModelAnuncios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_ok);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        // May be null. exibirPrestador then hides the driver block, and the null is still
        // forwarded to the rating screen.
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        TextView textValor = findViewById(R.id.solicitacao_ok_text_valor);
        TextView textFormaPagamento = findViewById(R.id.solicitacao_ok_text_forma_pagamento);
        TextView textFormaPagamentoInfo = findViewById(R.id.solicitacao_ok_text_forma_pagamento_info);

        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textValor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
                // The breakdown screen receives only the request. It needs no driver or ad data.
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                startActivity(intent);
            }
        });

        FormaPagamento objFormaPagamento = objSolicitacaoCliente.getObjFormaPagamento();
        textFormaPagamento.setText(objFormaPagamento.getDescricao());
        // For cash payments a fixed message replaces the method's own information text. The info
        // line is hidden when the chosen text is null or empty.
        String info = objFormaPagamento.isDinheiro() ? getString(R.string.msg_solicitacao_ok_dinheiro) : objFormaPagamento.getInformacao();
        textFormaPagamentoInfo.setText(info);
        textFormaPagamentoInfo.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);

        exibirPrestador();

        findViewById(R.id.solicitacao_ok_btn_avaliar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AvaliacaoActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
                // Started for a result so that onActivityResult can close this screen once a
                // rating is sent.
                startActivityForResult(intent, REQUEST_AVALIACAO);
            }
        });

        carregarAnuncio();
    }

    /**
     * Without the driver (not loaded by the map yet) the block stays hidden; AvaliacaoActivity
     * fetches the driver itself.
     */
    private void exibirPrestador() {
        if (objPrestadorVeiculo == null) {
            findViewById(R.id.solicitacao_ok_layout_prestador).setVisibility(View.GONE);
            return;
        }

        ImageView imgPrestador = findViewById(R.id.solicitacao_ok_img_prestador);
        // A photo is loaded only when the photo string is non-empty; otherwise the ImageView keeps
        // its layout default. Glide shows a half-size thumbnail first and caches only the decoded
        // resource on disk.
        if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
            Glide.with(activity)
                    .load(objPrestadorVeiculo.getFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPrestador);
        }
        ((TextView) findViewById(R.id.solicitacao_ok_text_prestador_nome)).setText(objPrestadorVeiculo.getPrestadorNome());
        ((TextView) findViewById(R.id.solicitacao_ok_text_veiculo)).setText(objPrestadorVeiculo.getVeiculoDesc());
    }

    private void carregarAnuncio() {
        AnuncioView anuncioView = findViewById(R.id.solicitacao_ok_anuncio_view);
        // The view starts hidden. This method never sets it visible itself.
        anuncioView.setVisibility(View.GONE);

        if (objModelAnuncios != null) {
            // Only the end-of-ride ad list is used. Its footer ads go to the view, and its
            // full-screen ads go to AnuncioActivity.
            ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosFinalizarViagem();
            if (listaAnuncios != null) {
                anuncioView.setAnuncios(listaAnuncios.getListaRodape());
                AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as RESULT_CANCELED from backing out of the rating, keeps this
        // screen open.
        if (requestCode == REQUEST_AVALIACAO && resultCode == RESULT_OK) {
            finish();
        }
    }
}
