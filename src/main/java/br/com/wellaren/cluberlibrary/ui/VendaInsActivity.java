/*
 * Builds and submits a sale request for one destination. The Geocode passed in becomes the
 * request's destination. The screen then immediately opens VendaServicoActivity so the user picks
 * a service, and the user later picks a payment method in FormaPagamentoActivity. Both choices
 * come back through onActivityResult and are shown on screen. The OK button validates that a
 * service and a payment method are present, copies them into the request and POSTs it under the
 * "SOLICITACAO_CRIAR" tag. A card-complement screen may interrupt the POST and retry it on
 * success.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoVenda;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VendaInsActivity extends BaseActivity {

    private static final String TAG = VendaInsActivity.class.getSimpleName();
    private static final int REQUEST_CRUD = 1000;
    private static final int REQUEST_ENDERECO = 1001;
    private static final int REQUEST_SERVICO = 1002;
    private static final int REQUEST_TIPO_PAGAMENTO = 1003;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1004;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    private NestedScrollView scrollView;
    private ViewGroup layoutObs;
    private ViewGroup layoutLocal;
    private ViewGroup layoutServico;
    private ViewGroup layoutServicoDados;

    private TextView textLocal;
    private ImageView imgServico;
    private TextView textServicoNome;
    private TextView textTipoServicoValor;
    private EditText editObservacao;
    private ImageButton btnEditServico;
    private Button btnTipoPagamento;
    private Button btnOk;

    /**
     * Accumulates the destination, the calculated service item and, on submit, payment and
     * observation. It is created once in onCreate and reused for retries.
     */
    private SolicitacaoVenda objSolicitacaoVenda;
    /**
     * The chosen payment method is held apart from the request and only copied into it by the OK
     * listener. This lets the user change it freely before submitting.
     */
    private FormaPagamento objFormaPagamento;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_ins);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        //Extras
        Intent intent = getIntent();
        Geocode objGeocode = (Geocode) intent.getSerializableExtra(Geocode.EXTRA_KEY);

        //Initializing Views
        scrollView = findViewById(R.id.venda_ins_scroll);
        layoutObs = findViewById(R.id.venda_ins_layout_obs);
        layoutLocal = findViewById(R.id.venda_ins_layout_local);
        layoutServico = findViewById(R.id.venda_ins_layout_servico);
        layoutServicoDados = findViewById(R.id.venda_ins_layout_servico_dados);

        textLocal = findViewById(R.id.venda_ins_text_local);
        imgServico = findViewById(R.id.venda_ins_tipo_servico_img);
        textServicoNome = findViewById(R.id.venda_ins_tipo_servico_desc);
        textTipoServicoValor = findViewById(R.id.venda_ins_tipo_servico_valor);

        editObservacao = findViewById(R.id.venda_ins_edit_observacao);
        btnOk = findViewById(R.id.venda_ins_btn_ok);
        btnEditServico = findViewById(R.id.venda_ins_btn_edit_servico);
        btnTipoPagamento = findViewById(R.id.venda_ins_btn_forma_pagamento);

        //Listeners
        btnEditServico.setOnClickListener(editServicoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);

        //Exibindo Dados
        objSolicitacaoVenda = new SolicitacaoVenda();
        // The request exists before exibirLocal runs, because exibirLocal reads the destination
        // back from it.
        objSolicitacaoVenda.setDestino(objGeocode);

        exibirLocal();

        // The service details stay hidden until a service result arrives; exibirServico is the
        // only place that shows them again.
        layoutServicoDados.setVisibility(View.GONE);
        // Opens the service picker right away so a service is chosen first. If the user backs out,
        // the details stay hidden and validar blocks submission until a service is picked.
        btnEditServico.callOnClick();
    }

    private void exibirLocal() {
        textLocal.setText(objSolicitacaoVenda.getObjDestino().getDestinoEndereco());
    }

    /**
     * Requires a calculated service item already stored by the REQUEST_SERVICO branch of
     * onActivityResult. Otherwise the getters here would be called on a missing item.
     */
    private void exibirServico() {
        layoutServicoDados.setVisibility(View.VISIBLE);

        Glide.with(activity)
                .load(objSolicitacaoVenda.getObjCalculoServicoItem().getIcone())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_image_gray_24dp)
                .into(imgServico);

        textServicoNome.setText(objSolicitacaoVenda.getObjCalculoServicoItem().getServicoNome());
        // Formats the total with the currency symbol through the R.string.valor pattern.
        textTipoServicoValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoVenda.getObjCalculoServicoItem().getValorTotal()));
    }

    /**
     * Nothing is changed while no payment has been chosen, so the button keeps its layout text.
     * The text and the drop-down arrow are set at once. The icon is loaded afterwards and
     * asynchronously.
     */
    private void exibirFormaPagamento() {
        if (objFormaPagamento != null) {
            final Resources resources = getResources();

            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                //Loading Icon
                final int size = AppUtil.convertDpToPx(activity, 16);

                Glide.with(activity)
                        .asDrawable()
                        .load(objFormaPagamento.getIcone())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(new RequestOptions().override(size, size))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // Puts the loaded icon on the left and sets the arrow again on the
                                // right. setCompoundDrawablesWithIntrinsicBounds replaces all four
                                // drawables, so the arrow would otherwise be lost.
                                btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        });
            }
        }
    }

    private View.OnClickListener editServicoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the destination to the picker, which needs its coordinates to list and price
            // services. The result returns under REQUEST_SERVICO.
            final Intent intent = new Intent(activity, VendaServicoActivity.class);
            intent.putExtra(Destino.EXTRA_KEY, objSolicitacaoVenda.getObjDestino());
            startActivityForResult(intent, REQUEST_SERVICO);
        }
    };

    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Falls back to ID 0 when no service has been chosen yet, so the payment screen can
            // still open.
            final long servicoItemID = objSolicitacaoVenda != null && objSolicitacaoVenda.getObjCalculoServicoItem() != null
                    ? objSolicitacaoVenda.getObjCalculoServicoItem().getServicoItemID()
                    : 0;

            final Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO", true);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            intent.putExtra("EXTRA_LATITUDE", objSolicitacaoVenda.getObjDestino().getLat());
            intent.putExtra("EXTRA_LONGITUDE", objSolicitacaoVenda.getObjDestino().getLon());
            intent.putExtra("EXTRA_VALOR", objSolicitacaoVenda.getValor());
            intent.putExtra("EXTRA_TIPO_SOLICITACAO", Constantes.Tipos.SOLICITACAO_VENDA);
            startActivityForResult(intent, REQUEST_TIPO_PAGAMENTO);
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Payment and observation are written into the request only after validation passes,
            // right before sending.
            if (validar()) {
                objSolicitacaoVenda.setPagamento(objFormaPagamento);
                objSolicitacaoVenda.setObservacao(editObservacao.getText().toString());
                criarSolicitacao();
            }
        }
    };

    /**
     * Checks in a fixed order: a missing service takes precedence over a missing payment method.
     * Only one message is shown per tap. Example: with neither chosen, the user sees only the
     * service message.
     */
    private boolean validar() {
        boolean validado = false;
        String mensagem = null;

        if (objSolicitacaoVenda.getObjCalculoServicoItem() == null) mensagem = getString(R.string.msg_maps_tipo_servico_nao_selecionado);
        else if (objFormaPagamento == null) mensagem = getString(R.string.msg_maps_forma_pagamento_nao_selecionado);
        else validado = true;

        if (!TextUtils.isEmpty(mensagem)) Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
        return validado;
    }

    private void criarSolicitacao() {
        //Preferências
        final long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);

        //Parse
        final List<Destino> lstDestino = new ArrayList<>();
        lstDestino.add(objSolicitacaoVenda.getObjDestino());

        //Params
        final String url = getString(R.string.server_url_webservices) + "Solicitacao/CriarSolicitacao";

        final Map<String, String> params = new HashMap<>();
        params.put("ClienteID", String.valueOf(usuarioID));
        params.put("Ambiente", "A");
        params.put("TipoPagamentoID", String.valueOf(objSolicitacaoVenda.getTipoPagamentoID()));
        params.put("CartaoID", String.valueOf(objSolicitacaoVenda.getCartaoID()));
        params.put("Valor", String.valueOf(objSolicitacaoVenda.getValor()));
        // Sends the raw JSON of the calculated item as obtained from the service picker, rather
        // than re-serializing the Java object.
        params.put("objCalculoServicoItem", objSolicitacaoVenda.getJsonCalculoServicoItem());
        params.put("lstDestino", new Gson().toJson(lstDestino));
        params.put("Observacao", objSolicitacaoVenda.getObservacao());

        //Iniciando Processo
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_criar_processando), true, false);
        // The tag lets onPause_onDestroy cancel this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, criarSolicitacaoVolleyCallback, "SOLICITACAO_CRIAR");
    }

    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();
            // The OK result is set before the dialog appears, so the caller receives RESULT_OK
            // however this screen finishes from here.
            setResult(RESULT_OK);

            // The dialog is not cancelable, so the screen closes only when the user presses OK.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_venda_ins_ok)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + error);
            if (progressDialog != null) progressDialog.dismiss();

            if (activity != null) {
                //Verificando se faltam dados complementares
                final Intent intent = Cartao.getIntentCartaoToken(activity, error.getObj());
                if (intent != null) startActivityForResult(intent, REQUEST_CARTAO_COMPLEMENTO);
                else {
                    String messageError = error.getMessage();
                    // An empty server message is replaced by a default text so the toast is never
                    // blank.
                    if (messageError.isEmpty()) messageError = getString(R.string.msg_solicitacao_criar_erro_default);
                    Toast.makeText(activity, messageError, Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    @Override
    protected void onPause_onDestroy() {
        // Cancels pending requests by tag, including the creation POST. It also closes the
        // progress dialog so it does not outlive the window.
        VolleyController.getInstance(activity).cancelRequest("SERVICO_ITEM_LISTAR", "SOLICITACAO_CRIAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SERVICO) {
            if (resultCode == RESULT_OK) {
                // Passes both the deserialized item and its raw JSON string into the request. The
                // JSON later goes out as the objCalculoServicoItem parameter. A cancelled result
                // leaves any previous selection untouched.
                objSolicitacaoVenda.setRota(
                        (CalculoServicoItem) data.getSerializableExtra(CalculoServicoItem.EXTRA_KEY),
                        data.getStringExtra(VendaServicoActivity.EXTRA_JSON_CALCULO_SERVICO_ITEM)
                );
                exibirServico();
            }
        } else if (requestCode == REQUEST_TIPO_PAGAMENTO) {
            if (resultCode == RESULT_OK) {
                // Replaces any earlier payment choice. Only RESULT_OK updates it; cancelling keeps
                // the previous one.
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                exibirFormaPagamento();
            }
        } else if (requestCode == REQUEST_CARTAO_COMPLEMENTO) {
            //Retornando do cadastro de cartao de onde estavamos
            if (resultCode == RESULT_OK) criarSolicitacao();
        }
    }
}
