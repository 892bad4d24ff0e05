/*
 * Shows the details of one sale request: destination, status, number, value, date, service,
 * provider, payment method and a chat thread that the client can add to. Loading runs as a chain
 * of Volley requests. If no request object came in the Intent, it is fetched by id, then the
 * provider is fetched, then the chat messages; each success callback renders the screen again and
 * starts the next request. The `progressDialog` field is replaced by each request and dismissed by
 * its callbacks. A local broadcast receiver adds chat messages that arrive while the screen is
 * open.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.MensagemChatVendaAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Each network call is tagged, and `onPause_onDestroy` cancels the same five tags, so a new
 * request must use one of them or be added there.
 */
public class VendaDetalheActivity extends BaseActivity {
    private static final String TAG = VendaDetalheActivity.class.getSimpleName();

    public static final int REQUEST_CRUD = 1000;
    /**
     * Request code used when the rating bar opens `AvaliacaoActivity`; `onActivityResult` checks
     * it before reading the returned evaluation.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    private Activity activity;

    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;
    private NestedScrollView layoutScroll;
    /**
     * When true and the request is historical, `exibirDados` shows the rating alert and scrolls to
     * the chat list; the field defaults to false.
     */
    boolean flagAvaliar;
    private TextView textEnderecoDestino;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textDataHora;
    private TextView textServico;
    private TextView textNomePrestador;
    private TextView textCarroPrestador;
    private TextView textFormaPagamento;
    private RatingBar ratingNota;
    private ImageView imgPrestador;
    private RecyclerView recyclerViewFollowUp;
    /**
     * Null until the chat list loads or a broadcast or sent message arrives; `listAddChat` creates
     * an empty one on demand.
     */
    private MensagemChatVendaAdapter adapter;
    private Button btnOcorrencia;
    private Button btnCancelar;
    private ViewGroup layoutFollowUpObs;
    private EditText editFollowUpObs;
    private ImageButton btnFollowUpEnviar;
    private ProgressBar progressBarFollowUpBtn;

    /**
     * Comes from the Intent or from `solicitacaoVolleyCallback`; `exibirDados`,
     * `consultarFollowUp`, `gravarFollowUp` and `cancelar` all dereference it, so it must be set
     * before any of them runs.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;

    /**
     * Both ids default to 0 when the Intent lacks the extra; `prestadorId` is then replaced by the
     * provider id of the loaded request.
     */
    private long solicitacaoId;
    private long prestadorId;

    /**
     * True only between `onResume` and `onPause`, and static so it can be read without an instance
     * of this screen.
     */
    public static boolean mResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Either the full request object or just its id may be passed; `carregarDados` picks the
        // path by checking whether the object is null.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        prestadorId = getIntent().getLongExtra(PrestadorVeiculo.EXTRA_PRESTADOR_ID, 0);

        layoutScroll = findViewById(R.id.venda_detalhe_scrollView);
        textEnderecoDestino = findViewById(R.id.venda_detalhe_text_endereco_destino);
        textStatus = findViewById(R.id.venda_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.venda_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.venda_detalhe_text_valor);
        textDataHora = findViewById(R.id.venda_detalhe_datahora);
        textServico = findViewById(R.id.venda_detalhe_text_servico);
        textNomePrestador = findViewById(R.id.venda_detalhe_prestador_nome);
        textCarroPrestador = findViewById(R.id.venda_detalhe_prestador_carro);
        recyclerViewFollowUp = findViewById(R.id.venda_detalhe_recyclerView_follow_up);
        ratingNota = findViewById(R.id.venda_detalhe_prestador_avaliacao);
        imgPrestador = findViewById(R.id.venda_detalhe_prestador_foto);
        textFormaPagamento = findViewById(R.id.venda_detalhe_text_forma_pagamento);
        btnOcorrencia = findViewById(R.id.venda_detalhe_btn_ocorrencia);
        btnCancelar = findViewById(R.id.venda_andamento_detalhe_btn_cancelar);
        layoutFollowUpObs = findViewById(R.id.venda_detalhe_layout_follow_up_obs);
        editFollowUpObs = findViewById(R.id.venda_detalhe_edit_follow_up_obs);
        btnFollowUpEnviar = findViewById(R.id.venda_detalhe_btn_follow_up_enviar);
        progressBarFollowUpBtn = findViewById(R.id.venda_detalhe_progress_btn_follow_up);

        // The rating bar gets a touch listener instead of a change listener so that a tap can open
        // the evaluation screen.
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);
        btnFollowUpEnviar.setOnClickListener(btnFollowUpClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewFollowUp.setLayoutManager(linearLayoutManager);
        recyclerViewFollowUp.setHasFixedSize(false);
        recyclerViewFollowUp.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Registered here and unregistered in `onDestroy`, so chat messages keep arriving while
        // the screen is paused but not after it is destroyed.
        IntentFilter filter = new IntentFilter("ACTION_CHAT_MENSAGEM_VENDA");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mVendaMensagemChatReceiver, filter);

        // Runs after every view and listener is bound, because the render in `carregarDados`
        // writes to those views straight away.
        carregarDados();
    }

    /**
     * Also the retry target of the error view, so it must work both with and without a loaded
     * request object.
     */
    private void carregarDados() {
        hideErrorView();

        // Without an object, the request is fetched by `solicitacaoId`, and its callback continues
        // the chain through the provider and chat loads.
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else {
            // Known data is shown at once; the provider callback then renders again with provider
            // details and loads the chat.
            exibirDados();

            consultarPrestador();
        }
    }

    /**
     * Can run twice per load, once without the provider and once with it, so every view it touches
     * is set or reset on each call rather than only added to. Requires a non-null request with at
     * least one destination, because `get(0)` fails on an empty destination list.
     */
    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoCliente.getObjAvaliacao();

        textEnderecoDestino.setText(objSolicitacaoCliente.getLstDestino().get(0).getDestinoEndereco());
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        // Fills the `valor` format string with the currency symbol and the total value.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textServico.setText(objSolicitacaoCliente.getServicoNome());

        // The bar shows 0 unless a real evaluation exists, meaning one whose id is above 0.
        float ratingNotaValue = 0;
        if (avaliado()) {
            ratingNotaValue = objAvaliacao.getNota();
        }
        ratingNota.setRating(ratingNotaValue);

        // Null on the first render before the provider call returns, so the provider fields stay
        // unchanged until the second render.
        if (objPrestadorVeiculo != null) {
            if (objPrestadorVeiculo.getFoto() != null && !TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                Glide.with(activity)
                        .load(objPrestadorVeiculo.getFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgPrestador);
            }

            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        }

        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // Clears any icon from an earlier render first, so a payment method without an icon does
        // not keep the previous one.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
            // Converts 16dp to pixels and uses it as both width and height of the icon; at a
            // density of 2.0 that gives a 32×32 px drawable.
            int padding = AppUtil.convertDpToPx(activity, 16f);

            Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(padding, padding))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }

        // A historical request gets the rating, the incident button and a clickable value with a
        // receipt icon, and hides the chat input; an ongoing one gets the reverse.
        if (objSolicitacao.isHistorico()) {
            layoutFollowUpObs.setVisibility(View.GONE);
            ratingNota.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);
            textValor.setOnClickListener(textValorClickListener);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null
                    , ResourcesCompat.getDrawable(getResources(), R.drawable.ic_receipt_black_24dp, null), null);

            if (avaliado()) {
                float rating = objSolicitacaoCliente.getObjAvaliacao().getNota();
                ratingNota.setRating(rating);
            }

            if (flagAvaliar) {
                AppUtil.showAlertDialogOK(activity, R.string.msg_solicitacao_detalhe_avaliacao);

                // Posted so the scroll runs after layout, when `getBottom()` of the chat list
                // holds its real position.
                layoutScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutScroll.scrollTo(0, recyclerViewFollowUp.getBottom());
                    }
                });
            }
        } else {
            layoutFollowUpObs.setVisibility(View.VISIBLE);
            ratingNota.setVisibility(View.GONE);
            btnOcorrencia.setVisibility(View.GONE);
            textValor.setOnClickListener(null);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // Cancel is offered only while the request is neither a trip nor historical.
        boolean cancelarVisibility = !objSolicitacao.isViagem() && !objSolicitacao.isHistorico();
        btnCancelar.setVisibility(cancelarVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the TextView when its text is empty and shows it otherwise.
     */
    private void setVisibleCampo(TextView textView) {
        boolean isVisible = !TextUtils.isEmpty(textView.getText());
        textView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns an empty string for a null date instead of passing null to the formatter.
     */
    private String getDateText(Date date) {
        String dateStr;
        if (date == null) {
            dateStr = "";
        } else {
            dateStr = AppUtil.formatDateTime(date);
        }
        return dateStr;
    }

    /**
     * An evaluation counts only when its object exists and its id is positive, so an evaluation
     * with id 0 is treated as none.
     */
    private boolean avaliado() {
        return objSolicitacaoCliente.getObjAvaliacao() != null && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    /**
     * The client id comes from shared preferences and is 0 if it was never stored. `acompOuHist`
     * is sent empty, and the type filter limits the query to sale requests.
     */
    private void consultarSolicitacao() {
        String msg = getString(R.string.msg_solicitacao_detalhe_processando);
        // Not cancelable by the user, so it stays until a callback or `onPause_onDestroy`
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "", msg, true, false);

        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_VENDA));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    private void consultarPrestador() {
        String msg = getString(R.string.msg_solicitacao_detalhe_processando);
        progressDialog = ProgressDialog.show(activity, "", msg, true, false);

        // Prefers the provider id on the loaded request and falls back to the id from the Intent
        // only when no request object exists.
        if (objSolicitacaoCliente != null) {
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        }

        String url = getString(R.string.server_url_webservices) + "Prestador/PrestadorViagem";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, "PRESTADOR_CONSULTAR");
    }

    /**
     * Reached only from the provider callback, and by then the request object is always set.
     */
    private void consultarFollowUp() {
        String msg = getString(R.string.msg_solicitacao_detalhe_processando);
        progressDialog = ProgressDialog.show(activity, "", msg, true, false);

        String url = getString(R.string.server_url_webservices) + "MensagemChat/MensagemChatBySolicitacaoID_Simples";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, followUpVolleyCallback, "FOLLOW_UP_OBJETOS_LISTAR");
    }

    /**
     * Sends the typed message as a new chat entry; nothing is sent and no dialog opens if
     * validation fails.
     */
    private void gravarFollowUp() {
        if (validarFollowUp()) {
            String msg = getString(R.string.msg_follow_up_objeto_enviar_processando);
            progressDialog = ProgressDialog.show(activity, "", msg, true, false);

            // This POST uses capitalised parameter names (`ClienteID`, `SolicitacaoID`,
            // `Mensagem`), unlike the GET calls above.
            long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
            String obsText = editFollowUpObs.getText().toString();

            String url = getString(R.string.server_url_webservices) + "MensagemChat/CriarMensagemChat";

            Map<String, String> params = new HashMap<>();
            params.put("ClienteID", String.valueOf(clienteId));
            params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
            params.put("Mensagem", obsText);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, followUpInsVolleyCallback, "FOLLOW_UP_OBJETOS_INSERIR");
        }
    }

    /**
     * Rejects only an empty field, without any notice; text made only of spaces passes, because
     * `isEmpty` does not trim.
     */
    private boolean validarFollowUp() {
        boolean isValido = true;
        String error = null;

        String obsText = editFollowUpObs.getText().toString();
        if (obsText.isEmpty()) {
            isValido = false;
        }

        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }

        return isValido;
    }

    /**
     * Opens the receipt-style detail screen with the same request object; it is attached only for
     * historical requests.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    /**
     * Opens the incident screen for this request; the button is visible only for historical
     * requests.
     */
    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, OcorrenciaActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    /**
     * Asks for confirmation before cancelling; the negative button just closes the dialog.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    })
                    .show();
        }
    };

    private View.OnClickListener btnFollowUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gravarFollowUp();
        }
    };

    /**
     * Adds a pushed chat message to the list; the action check repeats the filter used at
     * registration.
     */
    private BroadcastReceiver mVendaMensagemChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mVendaMensagemChatReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM_VENDA")) {
                MensagemChat objMensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                listAddChat(objMensagemChat);
            }
        }
    };

    /**
     * Acts only when the finger lifts and the bar shows no rating yet; it then opens the
     * evaluation screen with the request and provider. Returning true on every event consumes the
     * touch, so the user can never change the stars directly.
     */
    private RatingBar.OnTouchListener ratingNotaTouchListener = new RatingBar.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingNota.getRating() <= 0) {
                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                    startActivityForResult(intent, REQUEST_AVALIACAO);
                }
            }
            return true;
        }
    };

    /**
     * Takes the first element of the `SolicitacaoCliente` array, parses dates in the
     * `yyyy-MM-dd'T'HH:mm:ss` form, then renders and moves on to the provider call.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONObject jsonObject = response.getJSONArray("SolicitacaoCliente").getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(jsonObject.toString(), SolicitacaoCliente.class);

            // Keeps `prestadorId` in line with the loaded request before `consultarPrestador`
            // reads it.
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

            exibirDados();

            consultarPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "prestadorVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The provider arrives as a JSON string in the `PrestadorVeiculo` field and is parsed
            // with a plain Gson instance.
            Gson gson = new Gson();
            objPrestadorVeiculo = gson.fromJson(response.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            // Renders again, now with the photo, name and vehicle, and then starts the chat load
            // as the last step of the chain.
            exibirDados();

            consultarFollowUp();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }
            // On retry `carregarDados` runs again; because the request object is already set, it
            // goes straight to the provider call.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback followUpVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "followUpVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Dates use the same format as the request parse; the `MensagemChat` array becomes a
            // typed list through a `TypeToken`.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonArray = response.getJSONArray("MensagemChat");
            Type listType = new TypeToken<ArrayList<MensagemChat>>() {}.getType();
            List<MensagemChat> list = gson.fromJson(jsonArray.toString(), listType);

            // A new adapter replaces any earlier one, so the list shows exactly what the server
            // returned.
            adapter = new MensagemChatVendaAdapter(activity, list);
            recyclerViewFollowUp.setAdapter(adapter);

            setFollowUpHint();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_follow_up_objeto_load_erro_default);
            }
            // On retry the whole chain restarts from `carregarDados`, which reloads the provider
            // before the chat again.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback followUpInsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // The server sends back the stored message, and that object is added, not a local copy
            // of the typed text.
            MensagemChat objMensagemChat = gson.fromJson(response.getString("MensagemChat"), MensagemChat.class);
            listAddChat(objMensagemChat);

            // The field is cleared only after a successful send, so failed text stays and can be
            // sent again.
            editFollowUpObs.setText(null);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onError: " + errorMessage.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_follow_up_objeto_enviar_erro_default);
            }

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = getString(R.string.msg_venda_detalhe_cancelar_ok_default);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

            // RESULT_OK tells the calling screen that the request was cancelled, before this
            // screen closes.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_venda_detalhe_cancelar_erro_default);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The request id and `tipo=C` go in the query string, while the POST body map stays empty.
     */
    private void cancelar() {
        String urlSolicitacao = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
        urlSolicitacao += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        urlSolicitacao += "&tipo=C";
        HashMap<String, String> params = new HashMap<>();

        String msg = getString(R.string.msg_venda_detalhe_cancelar_processando);
        progressDialog = ProgressDialog.show(activity, "", msg, true, false);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlSolicitacao, params, cancelarVolleyCallback, "SOLICITACAO_CANCELAR");
    }

    /**
     * Creates an empty adapter when none exists yet, so `add` always has a target, then updates
     * the input hint.
     */
    private void listAddChat(MensagemChat objMensagemChat) {
        if (adapter == null) {
            List<MensagemChat> list = new ArrayList<>();
            adapter = new MensagemChatVendaAdapter(activity, list);
        }
        adapter.add(objMensagemChat);

        setFollowUpHint();
    }

    /**
     * The hint depends on the last message: if the provider sent it, the reply hint is shown,
     * otherwise the default. For a list of a client message followed by a provider message the
     * reply hint is used, and an empty or null list keeps the default.
     */
    private void setFollowUpHint() {
        List<MensagemChat> list = adapter.getList();
        int res = R.string.follow_up_observacao_hint;
        if (list != null && !list.isEmpty()) {
            MensagemChat objMensagemChat = list.get(list.size()-1);
            if (objMensagemChat.isPrestador()) {
                res = R.string.follow_up_observacao_resposta_hint;
            }
        }
        editFollowUpObs.setHint(res);
    }

    /**
     * Saves the returned evaluation on the request and shows its score, or 0 if none came back.
     * The Intent is passed on with RESULT_OK so the caller also learns of the evaluation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AVALIACAO && resultCode == RESULT_OK) {
            // Assumes `data` is non-null whenever the evaluation screen returns RESULT_OK.
            objSolicitacaoCliente.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));

            float rating = 0;
            if (objSolicitacaoCliente.getObjAvaliacao() != null) {
                rating = objSolicitacaoCliente.getObjAvaliacao().getNota();
            }
            ratingNota.setRating(rating);

            setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in `onCreate`, using the same application context.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mVendaMensagemChatReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels every tag this screen uses and dismisses any open dialog, so no callback updates
        // or dismisses views after the screen is left.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR"
                , "SOLICITACAO_CANCELAR", "FOLLOW_UP_OBJETOS_LISTAR", "FOLLOW_UP_OBJETOS_INSERIR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the sale-chat notification because its messages are visible on this screen.
        NotificationUtil.clearNotification(Constantes.NOTIFICATION_ID_CHAT_VENDA, this);

        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        mResume = false;
    }
}
