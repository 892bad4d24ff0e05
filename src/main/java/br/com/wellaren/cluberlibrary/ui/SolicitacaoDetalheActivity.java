/*
 * Shows the detail screen for one client request: origin address, destinations, order number,
 * status, value, date, payment method, provider, a static map and the rating. The request comes
 * from a serialized intent extra, or, when that is missing, from a GET to Cliente/Solicitacoes
 * using the stored user id and the request id extra. Once the request is known, a second GET to
 * Prestador/PrestadorViagem loads the provider, and exibirDados runs again to fill in the provider
 * views. exibirDados therefore runs once or twice per load and must cope with a provider that is
 * still null. A zero-star rating opens AvaliacaoActivity, and its result updates the stars and is
 * passed back to this screen's caller; both network requests carry tags that onPause_onDestroy
 * cancels.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SolicitacaoDetalheActivity extends BaseActivity {

    private static final String TAG = SolicitacaoDetalheActivity.class.getSimpleName();

    /**
     * Request code used when starting AvaliacaoActivity; onActivityResult handles only this code.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    private Activity activity;
    private ProgressDialog progressDialog;
    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textDataHora;
    private TextView textFormaPagamento;
    private TextView textNomePrestador;
    private TextView textCarroPrestador;
    private RecyclerView recyclerView;
    private RatingBar ratingNota;
    private NestedScrollView layoutScroll;
    private Button btnOcorrencia;
    private ImageView imgPrestador;
    private ImageView imgMap;
    private SharedPreferences sharedPreferences;

    /**
     * Both ids default to 0 when the intent lacks them. solicitacaoId is only sent when the
     * request object must be fetched, and prestadorId is replaced by the request's provider id
     * whenever the request object is available.
     */
    private long solicitacaoId;
    private long prestadorId;
    /**
     * Null until it arrives in the intent or from the Cliente/Solicitacoes response; exibirDados,
     * avaliado and consultarPrestador's id refresh read it, so they run only after it is set.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * May still be null during the first exibirDados pass, before prestadorVolleyCallback has
     * parsed the provider.
     */
    private PrestadorVeiculo objPrestadorVeiculo;
    boolean flagAvaliar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_detalhe);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Missing extras give null objects and 0 ids; a null request object is what sends
        // carregarDados down the network path.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        prestadorId = getIntent().getLongExtra(PrestadorVeiculo.EXTRA_PRESTADOR_ID, 0);

        textEndereco = findViewById(R.id.solicitacao_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.solicitacao_detalhe_text_origem_observacao);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textNomePrestador = findViewById(R.id.solicitacao_detalhe_prestador_nome);
        textCarroPrestador = findViewById(R.id.solicitacao_detalhe_prestador_carro);
        recyclerView = findViewById(R.id.solicitacao_detalhe_recyclerView);
        ratingNota = findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        imgPrestador = findViewById(R.id.solicitacao_detalhe_prestador_foto);
        imgMap = findViewById(R.id.solicitacao_detalhe_map_foto);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);

        // The three listeners are field initializers, so they already exist when onCreate attaches
        // them here.
        textValor.setOnClickListener(textValorClickListener);
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        // consultar do serviço ou da intent
        carregarDados();
    }

    /**
     * Also the retry target of the error view. hideErrorView runs first so a retry clears the
     * previous error before loading again. If the request object already exists (from the intent
     * or an earlier success), it is shown at once and only the provider is fetched.
     */
    private void carregarDados() {
        hideErrorView();
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
            consultarPrestador();
        }
    }

    /**
     * Writes every view from the current objects, so repeated calls simply overwrite the earlier
     * values.
     */
    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoCliente.getObjAvaliacao();

        textEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        // The observation line is collapsed when there is no text, rather than leaving an empty
        // gap.
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);

        DestinoDetalheAdapter adapter = new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino());
        recyclerView.setAdapter(adapter);

        // The order number shown is the request's numeric id rendered as text.
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));

        // An evaluation not yet made (none, or ID 0) shows as zero stars, which keeps the rating
        // tappable for evaluation.
        float nota = (avaliado() ? objAvaliacao.getNota() : 0);
        // Later taps depend on this value: ratingNotaTouchListener opens the evaluation only while
        // the rating is zero or less.
        ratingNota.setRating(nota);

        // Provider views are filled only once the provider is known. On the intent path without a
        // provider extra they stay untouched until prestadorVolleyCallback calls exibirDados
        // again.
        if (objPrestadorVeiculo != null) {
            // Carregar imagem do prestador
            if (objPrestadorVeiculo.getFoto() != null && !TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                RequestBuilder requestBuilder = Glide.with(activity)
                        .load(objPrestadorVeiculo.getFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

                requestBuilder.into(imgPrestador);
            }

            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        }

        // The map image is requested at 640 by 320, built from the request object, and loaded with
        // the same Glide settings as the provider photo.
        String mapUrl = StaticMapUrl.getStaticMap(activity, objSolicitacaoCliente, 640, 320);
        RequestBuilder requestBuilder = Glide.with(activity)
                .load(mapUrl)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        requestBuilder.into(imgMap);

        if (avaliado()) {
            ratingNota.setRating(objSolicitacaoCliente.getObjAvaliacao().getNota());
        }

        // forma de pagamento
        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // Clears any icon from an earlier pass first, so a redraw whose payment method has no icon
        // does not keep a stale drawable.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
            // The value returned for 16 is used below as both width and height of the icon
            // override.
            int sizeDp = AppUtil.convertDpToPx(activity, 16);
            RequestBuilder rb = Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            RequestOptions requestOptions = new RequestOptions()
                    .override(sizeDp, sizeDp);
            // A CustomTarget is used because the drawable goes to the TextView as a left compound
            // drawable rather than into an ImageView. onLoadCleared does nothing, so the last icon
            // stays set.
            rb.apply(requestOptions).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }

        if (flagAvaliar) {
            AppUtil.showAlertDialogOK(activity, R.string.msg_solicitacao_detalhe_avaliacao);
            layoutScroll.post(new Runnable() {
                @Override
                public void run() {
                    layoutScroll.scrollTo(0, recyclerView.getBottom());
                }
            });
        }
    }

    /**
     * True only when an evaluation object exists and its id is positive; a null evaluation, or one
     * with id 0, counts as not yet evaluated.
     */
    private boolean avaliado() {
        return objSolicitacaoCliente.getObjAvaliacao() != null && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    /**
     * Always returns true, so the RatingBar never receives the touch and cannot change its own
     * stars. On finger lift it opens AvaliacaoActivity only while the rating is zero or less. A
     * rating of 3.5, for example, makes a tap do nothing.
     */
    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingNota.getRating() <= 0) {
                    Intent i = new Intent(activity, AvaliacaoActivity.class);
                    i.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    i.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                    startActivityForResult(i, REQUEST_AVALIACAO);
                }
            }

            return true;
        }
    };

    /**
     * Opens the occurrence screen for this request. Only the request object is passed, not the
     * provider.
     */
    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(activity, OcorrenciaActivity.class);
            i.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(i);
        }
    };

    /**
     * Tapping the value opens SolicitacaoOkDetalheActivity with the same request object.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    /**
     * Handles the Cliente/Solicitacoes response. Only the first element of the
     * "SolicitacaoCliente" array is read. An empty array makes getJSONObject(0) throw a
     * JSONException out of onSuccess. On success, prestadorId is taken from the parsed request
     * before the provider query starts.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Dates are parsed as local date-time text with a literal T separator, no zone and no
            // fractional seconds.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonArray = result.getJSONArray("SolicitacaoCliente");
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(jsonObject.toString(), SolicitacaoCliente.class);
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

            exibirDados();
            consultarPrestador();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message is replaced by the screen's default error text before the
            // error view is shown.
            String msg = error.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }
            // Retry calls carregarDados, which re-checks the request object. After an earlier
            // success, only the provider is fetched again.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Handles the Prestador/PrestadorViagem response. Its "PrestadorVeiculo" field is read as a
     * JSON string and parsed with a default Gson. The screen is then redrawn with the provider.
     */
    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "prestadorVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new Gson();
            String jsonPrestadorVeiculo = result.getString("PrestadorVeiculo");
            objPrestadorVeiculo = gson.fromJson(jsonPrestadorVeiculo, PrestadorVeiculo.class);

            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error) {
            // Provider errors reuse the request error handling, so they get the same dialog
            // dismissal, message fallback and retry.
            solicitacaoVolleyCallback.onError(error);
        }
    };

    private void consultarSolicitacao() {
        // The dialog is indeterminate and not cancelable, so the user waits until a callback or
        // onPause_onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        // The client id comes from the app preferences under "USUARIO_ID" and is 0 when absent.
        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_MOBILIDADE));
        // The tag "SOLICITACAO_CONSULTAR" is the one onPause_onDestroy cancels.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    /**
     * Shows the view when it has text and sets it to GONE when its text is empty.
     */
    private void setVisibleCampo(TextView characterName) {
        int visibility = View.VISIBLE;
        if (TextUtils.isEmpty(characterName.getText())) {
            visibility = View.GONE;
        }
        characterName.setVisibility(visibility);
    }

    /**
     * Returns an empty string for a null date instead of formatting it.
     */
    private String getDateText(Date date) {
        return ((date == null) ? "" : AppUtil.formatDateTime(date));
    }

    private void consultarPrestador() {
        // Assigning the field replaces the reference to any earlier dialog. Both callbacks dismiss
        // whichever dialog the field holds at that moment.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        // The request's provider id takes precedence. The intent's provider id extra is used only
        // while no request object exists.
        if (objSolicitacaoCliente != null) {
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        }

        String url = getString(R.string.server_url_webservices) + "Prestador/PrestadorViagem";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));
        // The tag "PRESTADOR_CONSULTAR" matches the cancel in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, "PRESTADOR_CONSULTAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_AVALIACAO:
                if (resultCode == RESULT_OK) {
                    // Retorno da avaliação
                    objSolicitacaoCliente.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));
                    // A missing evaluation yields 0 stars, which keeps the rating tappable for
                    // another attempt.
                    float nota = ((objSolicitacaoCliente.getObjAvaliacao() == null) ? 0 : objSolicitacaoCliente.getObjAvaliacao().getNota());
                    ratingNota.setRating(nota);

                    // Forwards the same result data to this screen's caller, so it can also see
                    // that an evaluation was made.
                    setResult(RESULT_OK, data);
                }
                break;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both requests by the tags given in makeRequest, then dismisses any progress
        // dialog still open.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
