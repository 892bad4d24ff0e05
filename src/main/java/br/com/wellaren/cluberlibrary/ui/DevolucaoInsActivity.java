/*
 * Screen that builds a return request tied to an earlier request of the user, one step at a time,
 * and posts it to the web service. The OK button moves through the steps: pick the linked request
 * in DevolucaoSolicitacaoActivity, type the object and an optional note, then pick a destination
 * in EnderecoActivity. The destination triggers a GET that prices the service, and
 * FormaPagamentoActivity supplies the payment method. All choices build up in
 * objSolicitacaoObjeto, except the payment, which is held in objFormaPagamento until submit. If
 * creation fails with a card problem, a card screen may open, and its success sends the same
 * request again.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoAdapter;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoObjeto;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Which sections are visible is worked out from which parts of objSolicitacaoObjeto are filled in,
 * so layout state and data state move together.
 */
public class DevolucaoInsActivity extends BaseActivity {

    public static final int REQUEST_CRUD = 1000;
    /**
     * The request codes 1001 to 1004 are each matched by one branch of onActivityResult; any other
     * code is ignored there.
     */
    private static final int REQUEST_ENDERECO = 1001;
    private static final int REQUEST_SOLICITACAO = 1002;
    private static final int REQUEST_TIPO_PAGAMENTO = 1003;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1004;

    private Activity activity;
    private static final String TAG = "DevolucaoInsActivity";
    /**
     * Key in the Volley tags map that carries a snapshot of the holder's token from request time
     * to the price callbacks.
     */
    private static final String PARAM_SOLICITACAO_DESTINO_TOKEN = "PARAM_SOLICITACAO_DESTINO_TOKEN";

    private SharedPreferences sharedPreferences;

    /**
     * Holds the linked request, object, destination, computed price and payment. It stays null
     * until a linked request arrives, either as an intent extra or from the picker result.
     */
    private SolicitacaoObjeto objSolicitacaoObjeto;
    /**
     * Set only from a RESULT_OK of the payment picker; validar refuses to submit while it is null.
     */
    private FormaPagamento objFormaPagamento;

    private NestedScrollView scrollView;
    private ViewGroup layoutObjetoEditable;
    private ViewGroup layoutObjetoReadonly;
    private ViewGroup layoutLocal;
    private ViewGroup layoutServicoDados;
    private ViewGroup layoutSolicitacao;
    private ViewGroup layoutServico;
    private TextView textObjeto;
    private TextView textObservacao;
    private TextView textLocal;
    private TextView textSolicitacaoDataHora;
    private TextView textSolicitacaoId;
    private TextView textSolicitacaoOrigem;
    private RecyclerView recyclerViewDestino;
    private ImageView imgServico;
    private TextView textServicoNome;
    private TextView textTipoServicoValor;
    private EditText editObjeto;
    private EditText editObservacao;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;

    /**
     * Starting hint, shown only while no linked request has been chosen.
     */
    private TextView textInicio;

    private Button btnTipoPagamento;
    private Button btnOk;
    private ImageButton btnEditObjeto;
    private ImageButton btnEditLocal;
    private ImageButton btnEditSolicitacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devolucao_ins);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        // Read later only for USUARIO_ID, which is sent as clienteID or ClienteID.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        SolicitacaoCliente objSolicitacaoClienteExtra = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        // The object and note extras are used only when a linked request extra is also present.
        String objetoExtra = getIntent().getStringExtra("DevolucaoObjeto");
        String observacaoExtra = getIntent().getStringExtra("Observacao");

        scrollView = (NestedScrollView) findViewById(R.id.devolucao_ins_scroll);
        layoutObjetoEditable = (ViewGroup) findViewById(R.id.devolucao_ins_layout_objeto_editable);
        layoutObjetoReadonly = (ViewGroup) findViewById(R.id.devolucao_ins_layout_objeto_readonly);
        layoutLocal = (ViewGroup) findViewById(R.id.devolucao_ins_layout_local);
        layoutSolicitacao = (ViewGroup) findViewById(R.id.devolucao_ins_layout_solicitacao);
        layoutServico = (ViewGroup) findViewById(R.id.devolucao_ins_layout_servico);
        layoutServicoDados = (ViewGroup) findViewById(R.id.devolucao_ins_layout_servico_dados);
        textObjeto = (TextView) findViewById(R.id.devolucao_ins_text_objeto);
        textObservacao = (TextView) findViewById(R.id.devolucao_ins_text_objeto_obs);
        textLocal = (TextView) findViewById(R.id.devolucao_ins_text_local);
        textSolicitacaoDataHora = (TextView) findViewById(R.id.devolucao_ins_text_solicitacao_datahora);
        textSolicitacaoId = (TextView) findViewById(R.id.devolucao_ins_text_solicitacao_id);
        textSolicitacaoOrigem = (TextView) findViewById(R.id.devolucao_ins_text_solicitacao_origem);
        recyclerViewDestino = (RecyclerView) findViewById(R.id.devolucao_ins_recyclerView_solicitacao_destino);
        imgServico = (ImageView) findViewById(R.id.devolucao_ins_tipo_servico_img);
        textServicoNome = (TextView) findViewById(R.id.devolucao_ins_tipo_servico_desc);
        textTipoServicoValor = (TextView) findViewById(R.id.devolucao_ins_tipo_servico_valor);
        editObjeto = (EditText) findViewById(R.id.devolucao_ins_edit_objeto);
        editObservacao = (EditText) findViewById(R.id.devolucao_ins_edit_observacao);
        progressBar = (ProgressBar) findViewById(R.id.devolucao_ins_progress_servico);

        btnOk = (Button) findViewById(R.id.devolucao_ins_btn_ok);
        btnEditObjeto = (ImageButton) findViewById(R.id.devolucao_ins_btn_edit_objeto);
        btnEditLocal = (ImageButton) findViewById(R.id.devolucao_ins_btn_edit_local);
        btnEditSolicitacao = (ImageButton) findViewById(R.id.devolucao_ins_btn_edit_solicitacao);
        btnTipoPagamento = (Button) findViewById(R.id.devolucao_ins_btn_forma_pagamento);

        textInicio = (TextView) findViewById(R.id.devolucao_ins_label_inicio);

        btnEditObjeto.setOnClickListener(editObjetoClickListener);
        btnEditLocal.setOnClickListener(editLocalClickListener);
        btnEditSolicitacao.setOnClickListener(editSolicitacaoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);

        // The list shows the destinations of the linked request; its item count depends on that
        // request, so a fixed size is not set.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestino.setLayoutManager(layoutManager);
        recyclerViewDestino.setHasFixedSize(false);

        // With no request extra, every section is hidden, so the simulated OK click falls through
        // to the request picker. The holder is created later, in the REQUEST_SOLICITACAO branch of
        // onActivityResult.
        if (objSolicitacaoClienteExtra == null) {
            resetLayout();
            btnOk.callOnClick();
        } else {
            // Order matters here: setSolicitacao needs the new holder, and setObjeto then opens
            // the address picker if the location section is not yet shown.
            objSolicitacaoObjeto = new SolicitacaoObjeto();
            setSolicitacao(objSolicitacaoClienteExtra);
            setObjeto(objetoExtra, observacaoExtra);
        }
    }

    /**
     * Puts the screen in its empty starting state: only the hint and the start button are visible.
     */
    private void resetLayout() {
        textInicio.setVisibility(View.VISIBLE);
        btnOk.setText(R.string.devolucao_ins_btn_iniciar);

        layoutSolicitacao.setVisibility(View.GONE);
        layoutObjetoEditable.setVisibility(View.GONE);
        layoutObjetoReadonly.setVisibility(View.GONE);
        layoutLocal.setVisibility(View.GONE);
        layoutServico.setVisibility(View.GONE);
    }

    /**
     * Requires objSolicitacaoObjeto to be non-null. Button label: start if there is no request,
     * next if there is no destination, ok once both are set. For example, with a request but no
     * destination the label is next and the location and service sections stay hidden.
     */
    private void showLayout() {
        textInicio.setVisibility(objSolicitacaoObjeto.getObjSolicitacaoCliente() == null ? View.VISIBLE : View.GONE);

        btnOk.setText(objSolicitacaoObjeto.getObjSolicitacaoCliente() == null ? R.string.devolucao_ins_btn_iniciar :
                objSolicitacaoObjeto.getObjDestino() == null ? R.string.devolucao_ins_btn_next : R.string.devolucao_ins_btn_ok);

        layoutSolicitacao.setVisibility(objSolicitacaoObjeto.getObjSolicitacaoCliente() != null ? View.VISIBLE : View.GONE);
        layoutLocal.setVisibility(objSolicitacaoObjeto.getObjDestino() != null ? View.VISIBLE : View.GONE);
        layoutServico.setVisibility(objSolicitacaoObjeto.getObjDestino() == null ? View.GONE : View.VISIBLE);

        // Posted so the scroll runs after the layout pass, when getBottom includes the sections
        // that were just shown.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });
    }

    /**
     * Asks the server to price the return for the current destination. First it passes nulls to
     * setRotaPagamento, the setter the success callback later fills. It then shows the spinner in
     * place of the old price data.
     */
    private void calcularValores() {
        objSolicitacaoObjeto.setRotaPagamento(null, null, null);

        progressBar.setVisibility(View.VISIBLE);
        layoutServicoDados.setVisibility(View.GONE);
        // A missing user id defaults to 0, which is sent as the string "0".
        long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "ServicoItem/CalcularValoresDevolucao";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioID));
        params.put("prestadorID", String.valueOf(objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getPrestadorID()));
        params.put("latitude", objSolicitacaoObjeto.getObjDestino().getLat());
        params.put("longitude", objSolicitacaoObjeto.getObjDestino().getLon());

        Map<String, Object> volleyTags = new HashMap<>();
        // The token is captured now so a late response can be checked against the token the holder
        // has when it arrives.
        volleyTags.put(PARAM_SOLICITACAO_DESTINO_TOKEN, objSolicitacaoObjeto.getToken());

        // The tag SERVICO_ITEM_LISTAR is the one onPause_onDestroy cancels.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, calcularValoresVolleyCallback, volleyTags, "SERVICO_ITEM_LISTAR");
    }

    /**
     * The icon is loaded only when its URL is non-empty; otherwise the image view keeps whatever
     * it showed before. Glide first shows a half-size thumbnail.
     */
    private void exibirValores(CalculoServicoItem objCalculoServicoItem) {
        if (!TextUtils.isEmpty(objCalculoServicoItem.getIcone()))
            Glide
                    .with(activity)
                    .load(objCalculoServicoItem.getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgServico);

        textServicoNome.setText(objCalculoServicoItem.getServicoNome());

        // The total is formatted through the valor string resource, with the currency string as
        // its first argument.
        textTipoServicoValor.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorTotal()));
    }

    /**
     * Posts the new request, linked to the chosen one through SolicitacaoID_Vinculada, with the
     * chosen destination as its only destination. The raw JSON of the price result is sent back as
     * objCalculoServicoItem. It is also called again after a card complement succeeds, and then
     * rebuilds the params from the holder's current state.
     */
    private void criarSolicitacao() {
        long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        List<Destino> lstDestino = new ArrayList<>();
        lstDestino.add(objSolicitacaoObjeto.getObjDestino());

        String url = getString(R.string.server_url_webservices) + "Solicitacao/CriarSolicitacao";
        HashMap<String, String> params = new HashMap<>();
        params.put("ClienteID", String.valueOf(usuarioID));
        params.put("Ambiente", "A");

        params.put("PrestadorID", String.valueOf(objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getPrestadorID()));
        params.put("TipoPagamentoID", String.valueOf(objSolicitacaoObjeto.getTipoPagamentoID()));
        params.put("CartaoID", String.valueOf(objSolicitacaoObjeto.getCartaoID()));
        params.put("Valor", String.valueOf(objSolicitacaoObjeto.getValor()));
        params.put("objCalculoServicoItem", objSolicitacaoObjeto.getJsonCalculoServicoItem());
        // Gson turns the one-element list into a JSON array string.
        params.put("lstDestino", new Gson().toJson(lstDestino));
        params.put("SolicitacaoID_Vinculada", String.valueOf(objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getSolicitacaoID()));
        params.put("DevolucaoObjeto", objSolicitacaoObjeto.getObjeto());
        params.put("DevolucaoObservacao", objSolicitacaoObjeto.getObservacao());

        // The dialog is indeterminate and not cancelable, so it stays until a callback or
        // onPause_onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_criar_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, criarSolicitacaoVolleyCallback, "SOLICITACAO_CRIAR");
    }

    /**
     * Checks run in order and only the first failure is shown. A price that is missing or has a
     * servicoItemID of 0 or less (for example while calcularValores is still loading) is reported
     * before a missing payment method.
     */
    private boolean validar() {
        String msgErro = null;

        if (objSolicitacaoObjeto.getObjCalculoServicoItem() == null || objSolicitacaoObjeto.getObjCalculoServicoItem().getServicoItemID() <= 0)
            msgErro = getString(R.string.msg_maps_tipo_servico_nao_selecionado);
        else if (objFormaPagamento == null)
            msgErro = getString(R.string.msg_maps_forma_pagamento_nao_selecionado);

        if (!TextUtils.isEmpty(msgErro)) {
            Toast.makeText(activity, msgErro, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Does nothing when no payment is chosen. Otherwise it sets the description and a drop-down
     * arrow on the right. If there is an icon URL, it loads the icon at 16dp square and puts it on
     * the left.
     */
    private void exibirFormaPagamento() {
        if (objFormaPagamento != null) {
            final Resources res = getResources();
            btnTipoPagamento.setText(objFormaPagamento.getDescricao());

            Drawable d = ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null);
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                // 16dp is converted to pixels for the current screen density before it is used as
                // the Glide override size.
                int iconSize = AppUtil.convertDpToPx(activity, 16);

                Glide
                        .with(activity)
                        .asDrawable()
                        .load(objFormaPagamento.getIcone())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(new RequestOptions().override(iconSize, iconSize))
                        .into(new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // setCompoundDrawablesWithIntrinsicBounds replaces all four
                                // drawables, so the right arrow is created again here or it would
                                // be lost.
                                btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }
        }
    }

    /**
     * Requires a non-null holder. It stores the chosen request, fills its summary (creation time
     * as dd/MM/yy HH:mm, id, origin and destination list) and reopens the object section for
     * editing.
     */
    private void setSolicitacao(SolicitacaoCliente objSolicitacaoClienteExtra) {
        objSolicitacaoObjeto.setObjSolicitacaoCliente(objSolicitacaoClienteExtra);
        textSolicitacaoDataHora.setText(AppUtil.formatDateTime(objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textSolicitacaoId.setText(String.valueOf(objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getSolicitacaoID()));
        textSolicitacaoOrigem.setText(objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getOrigemEndereco());
        recyclerViewDestino.setAdapter(new DestinoAdapter(activity, objSolicitacaoObjeto.getObjSolicitacaoCliente().getLstDestino()));
        layoutObjetoEditable.setVisibility(View.VISIBLE);
        layoutObjetoReadonly.setVisibility(View.GONE);
        showLayout();
    }

    /**
     * Stores the object and note and switches to the read-only view. The note line is hidden when
     * the note is empty. If no destination is shown yet, it opens the address picker right away,
     * chaining into the next step.
     */
    private void setObjeto(String objeto, String observacao) {
        objSolicitacaoObjeto.setObjeto(objeto, observacao);
        textObjeto.setText(objSolicitacaoObjeto.getObjeto());
        textObservacao.setText(objSolicitacaoObjeto.getObservacao());
        textObservacao.setVisibility(textObservacao.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        layoutObjetoEditable.setVisibility(View.GONE);
        layoutObjetoReadonly.setVisibility(View.VISIBLE);

        if (layoutLocal.getVisibility() != View.VISIBLE)
            btnEditLocal.callOnClick();
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest("SERVICO_ITEM_LISTAR", "SOLICITACAO_CRIAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Puts the object section back into edit mode, so the next OK press goes through the object
     * branch of btnOkClickListener.
     */
    private View.OnClickListener editObjetoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            layoutObjetoEditable.setVisibility(View.VISIBLE);
            layoutObjetoReadonly.setVisibility(View.GONE);
        }
    };

    /**
     * The result comes back under REQUEST_ENDERECO; a new destination there triggers a new price
     * calculation.
     */
    private View.OnClickListener editLocalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent it = new Intent(activity, EnderecoActivity.class);
            it.putExtra("EXTRA_MSG", getString(R.string.msg_devolucao_ins_local_selecione));
            startActivityForResult(it, REQUEST_ENDERECO);
        }
    };

    private View.OnClickListener editSolicitacaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivityForResult(new Intent(activity, DevolucaoSolicitacaoActivity.class), REQUEST_SOLICITACAO);
        }
    };

    /**
     * Sends servicoItemID 0 when no price has been computed yet. It reads the linked request's
     * prestadorID, so a request must already be chosen.
     */
    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long servicoItemID = (objSolicitacaoObjeto != null && objSolicitacaoObjeto.getObjCalculoServicoItem() != null) ?
                    objSolicitacaoObjeto.getObjCalculoServicoItem().getServicoItemID() : 0;

            Intent it = new Intent(activity, FormaPagamentoActivity.class);
            it.putExtra("EXTRA_SOLICITACAO", true);
            it.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            it.putExtra("EXTRA_PRESTADOR_ID", objSolicitacaoObjeto.getObjSolicitacaoCliente().getObjSolicitacao().getPrestadorID());
            it.putExtra("EXTRA_VALOR", objSolicitacaoObjeto.getValor());
            it.putExtra("EXTRA_TIPO_SOLICITACAO", Constantes.Tipos.SOLICITACAO_DEVOLUCAO);
            startActivityForResult(it, REQUEST_TIPO_PAGAMENTO);
        }
    };

    /**
     * Moves the flow one step per press. The checks run in order: save the object if it is being
     * edited, pick a request, pick a destination, then validate and submit. For example, with a
     * request chosen and the object saved but no destination, the press opens the address picker.
     */
    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (layoutObjetoEditable.getVisibility() == View.VISIBLE) {
                // An empty object text only shows a toast and stays in edit mode.
                if (TextUtils.isEmpty(editObjeto.getText().toString()))
                    Toast.makeText(activity, R.string.msg_devolucao_ins_objeto_vazio, Toast.LENGTH_LONG).show();
                else
                    setObjeto(editObjeto.getText().toString(), editObservacao.getText().toString());
            } else if (layoutSolicitacao.getVisibility() != View.VISIBLE)
                btnEditSolicitacao.callOnClick();
            else if (layoutLocal.getVisibility() != View.VISIBLE)
                btnEditLocal.callOnClick();
            else if (validar()){
                // Stores the chosen payment in the holder right before criarSolicitacao reads its
                // TipoPagamentoID, CartaoID and Valor getters.
                objSolicitacaoObjeto.setPagamento(objFormaPagamento);
                criarSolicitacao();
            }
        }
    };

    /**
     * Only RESULT_OK is handled; a cancelled child screen leaves the current state as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENDERECO) {
            if (resultCode == Activity.RESULT_OK) {
                // Pricing starts before showLayout so the spinner is already showing when the
                // service section becomes visible.
                objSolicitacaoObjeto.setDestino((Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY));
                textLocal.setText(objSolicitacaoObjeto.getObjDestino().getDestinoEndereco());
                calcularValores();
                showLayout();
            }
        } else if (requestCode == REQUEST_SOLICITACAO) {
            if (resultCode == Activity.RESULT_OK) {
                // The holder is created here on the path that started without a request extra.
                if (objSolicitacaoObjeto == null)
                    objSolicitacaoObjeto = new SolicitacaoObjeto();

                setSolicitacao((SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY));
            }
        } else if (requestCode == REQUEST_TIPO_PAGAMENTO) {
            if (resultCode == Activity.RESULT_OK) {
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                exibirFormaPagamento();
            }
        } else if (requestCode == REQUEST_CARTAO_COMPLEMENTO) {
            // After the card screen succeeds, creation is retried with the holder's current state.
            if (resultCode == Activity.RESULT_OK) {
                criarSolicitacao();
            }
        }
    }

    /**
     * The tags map passed to makeRequest comes back here, so each response can be matched against
     * the token it was sent with.
     */
    private VolleyCallbackParams calcularValoresVolleyCallback = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject response, Map<String, Object> tags) throws JSONException {
            // Responses for an outdated destination are ignored
            if (objSolicitacaoObjeto.getToken() == (long) tags.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) {
                // Stale responses are dropped before this line, so for them the spinner keeps
                // showing. Only the first entry of CalculoServicoItem is read; an empty array
                // makes getJSONObject throw JSONException, which onSuccess declares.
                progressBar.setVisibility(View.GONE);
                JSONArray jsonValores = response.getJSONArray("CalculoServicoItem");
                JSONObject jsonValor = jsonValores.getJSONObject(0);
                CalculoServicoItem objCalculoServicoItem = new Gson().fromJson(jsonValor.toString(), CalculoServicoItem.class);
                // Stores the parsed item, its raw JSON string (sent later in criarSolicitacao) and
                // the payment that is current at this moment.
                objSolicitacaoObjeto.setRotaPagamento(objCalculoServicoItem, jsonValor.toString(), objFormaPagamento);
                exibirValores(objCalculoServicoItem);

                layoutServicoDados.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> tags) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onError: " + errorMessage);

            // Errors for an outdated destination are ignored too, so the spinner and error view
            // are touched only for the current destination.
            if (objSolicitacaoObjeto.getToken() == (long) tags.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) {
                progressBar.setVisibility(View.GONE);
                String msgErro = errorMessage.getMessage();
                // An empty server message is replaced by the default message from resources.
                if (msgErro.isEmpty())
                    msgErro = getString(R.string.msg_maps_forma_pagamento_erro_default);

                // Retry hides the error view and prices the holder's current destination again.
                showErrorView(msgErro, new ErrorView.RetryListener() {
                    @Override
                    public void onRetry() {
                        hideErrorView();
                        calcularValores();
                    }
                });
            }
        }
    };

    /**
     * This callback has no tags or token check; it acts on any result of the create request.
     */
    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null)
                progressDialog.dismiss();

            // RESULT_OK is set before the dialog so it is already in place when OK calls finish.
            // The dialog is not cancelable, so OK is the only way to dismiss it.
            setResult(RESULT_OK);
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_devolucao_ins_ok)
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
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null)
                progressDialog.dismiss();

            if (activity != null) {
                // When the error data yields a card intent, that screen opens and its RESULT_OK
                // resends the request. Otherwise a toast shows the server message or the default
                // creation error.
                Intent it = Cartao.getIntentCartaoToken(activity, errorMessage.getObj());
                if (it != null)
                    startActivityForResult(it, REQUEST_CARTAO_COMPLEMENTO);
                else {
                    String msgErro = errorMessage.getMessage();
                    if (msgErro.isEmpty())
                        msgErro = getString(R.string.msg_solicitacao_criar_erro_default);

                    Toast.makeText(activity, msgErro, Toast.LENGTH_LONG).show();
                }
            }
        }
    };
}
