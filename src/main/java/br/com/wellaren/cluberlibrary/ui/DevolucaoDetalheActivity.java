/*
 * Shows one return request (devolução) to the client and lets them follow up on it, rate the
 * provider, report an occurrence or cancel. Loading is a chain of Volley requests: the request is
 * fetched by id only when the intent did not carry it, then the provider, then the follow-up list,
 * and each success callback re-renders through exibirDados before starting the next call. The
 * fields objSolicitacaoCliente, objPrestadorVeiculo, adapter and progressDialog are shared state
 * written by these callbacks and read by the click handlers. Follow-up entries reach the list
 * three ways: the server list, a successful post, and a local broadcast with action
 * "ACTION_FOLLOW_UP".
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import br.com.wellaren.cluberlibrary.adapter.FollowUpObjetosAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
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
 * Inherits setupErrorView, showErrorView, hideErrorView and the onPause_onDestroy hook from
 * BaseActivity; the load and retry flow below depends on them.
 */
public class DevolucaoDetalheActivity extends BaseActivity {

    private static final String TAG = "DevolucaoDetalheActivity";

    /**
     * Request code for the evaluation screen; onActivityResult acts only on a result that carries
     * this code.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    /**
     * True from onResume until onPause. It is public and static, so other code can check whether
     * this screen is in front without holding a reference to it.
     */
    public static boolean mResume;
    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * May be null when the intent omits it; solicitacaoVolleyCallback then fills it. Most handlers
     * assume it is non-null once loading has passed that step.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Null until the intent supplies it or prestadorVolleyCallback parses it; exibirDados skips
     * the provider section while it is null.
     */
    private PrestadorVeiculo objPrestadorVeiculo;

    private RecyclerView recyclerViewFollowUp;
    private FollowUpObjetosAdapter adapter;

    /**
     * Read only by consultarSolicitacao, when no request object came with the intent. A missing
     * extra gives 0.
     */
    private long solicitacaoId;
    private TextView textEnderecoDestino;
    private TextView textDataHora;
    private TextView textValor;
    private TextView textNomePrestador;
    private TextView textCarroPrestador;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textObjeto;
    private TextView textFormaPagamento;

    /**
     * Overwritten from the loaded request whenever objSolicitacaoCliente exists, so the intent
     * extra matters only before that.
     */
    private long prestadorId;
    private ImageView imgPrestador;

    private NestedScrollView layoutScroll;

    private ViewGroup layoutFollowUpObs;
    private EditText editFollowUpObs;
    private ImageButton btnFollowUpEnviar;
    private ProgressBar progressBarFollowUpBtn;

    private RatingBar ratingNota;
    private Button btnOcorrencia;
    private Button btnCancelar;

    /**
     * One shared reference. Each request replaces it with a new dialog, and each callback
     * dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * When true and the request is historical, exibirDados shows the evaluation notice and scrolls
     * down to the end of the follow-up list.
     */
    boolean flagAvaliar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devolucao_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Missing extras give null objects and 0 ids; carregarDados branches on the request object
        // to handle that.
        objSolicitacaoCliente = (SolicitacaoCliente)getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo)getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        prestadorId = getIntent().getLongExtra(PrestadorVeiculo.EXTRA_PRESTADOR_ID, 0);

        layoutScroll = findViewById(R.id.solicitacao_detalhe_scrollView);
        textEnderecoDestino = findViewById(R.id.solicitacao_detalhe_text_endereco_destino);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textObjeto = findViewById(R.id.solicitacao_detalhe_text_objeto);

        textNomePrestador = findViewById(R.id.solicitacao_detalhe_prestador_nome);
        textCarroPrestador = findViewById(R.id.solicitacao_detalhe_prestador_carro);
        recyclerViewFollowUp = findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up);
        ratingNota = findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        imgPrestador = findViewById(R.id.solicitacao_detalhe_prestador_foto);

        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);
        btnCancelar = findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar);

        layoutFollowUpObs = findViewById(R.id.solicitacao_detalhe_layout_follow_up_obs);
        editFollowUpObs = findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs);
        btnFollowUpEnviar = findViewById(R.id.solicitacao_detalhe_btn_follow_up_enviar);
        progressBarFollowUpBtn = findViewById(R.id.solicitacao_detalhe_progress_btn_follow_up);

        // A touch listener rather than a rating-change listener, so the bar acts as a button and
        // cannot be dragged to a value.
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);
        btnFollowUpEnviar.setOnClickListener(btnFollowUpClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        LinearLayoutManager llmFollowUp = new LinearLayoutManager(activity);
        llmFollowUp.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewFollowUp.setLayoutManager(llmFollowUp);
        // Size is not fixed because entries are appended after the first load.
        recyclerViewFollowUp.setHasFixedSize(false);
        recyclerViewFollowUp.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Registered on the application context's local broadcasts and unregistered in onDestroy.
        // The two calls must stay paired, or a receiver would keep a reference to a destroyed
        // activity.
        IntentFilter filter = new IntentFilter("ACTION_FOLLOW_UP");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mFollowUpReceiver, filter);

        carregarDados();
    }

    /**
     * Entry point of the load chain. The error-view retry handlers also call it, so it hides any
     * previous error first.
     */
    private void carregarDados() {
        hideErrorView();
        // With no request object, the request is fetched first and its callback continues the
        // chain. Otherwise the passed data is shown at once and the provider is fetched.
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
            consultarPrestador();
        }
    }

    /**
     * Can run up to three times per load: with the intent data, after the request arrives, and
     * after the provider arrives. Each branch below therefore sets listeners, visibility and
     * drawables both ways, so a rerun leaves no stale state.
     */
    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();
        Avaliacao objAvaliacao = objSolicitacaoCliente.getObjAvaliacao();

        // Assumes at least one destination and shows only the first destination's address.
        textEnderecoDestino.setText(objSolicitacaoCliente.getLstDestino().get(0).getDestinoEndereco());
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        // Fills the R.string.valor format with the currency string and the request total.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textObjeto.setText(objSolicitacao.getDevolucaoObjeto());

        //Avaliado
        float nota = avaliado() ? objAvaliacao.getNota() : 0f;
        // Shows the stored grade only when a real evaluation exists, otherwise 0. A rating of 0 is
        // what lets the touch listener open the evaluation screen.
        ratingNota.setRating(nota);

        //Prestador
        if (objPrestadorVeiculo != null) {
            // The photo loads only when a URL string is present; if not, the image view keeps
            // whatever it already shows.
            if (objPrestadorVeiculo.getFoto() != null && !TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                // thumbnail(0.5f) shows a half-resolution preview first;
                // DiskCacheStrategy.RESOURCE caches the decoded, transformed image.
                Glide.with(activity)
                        .load(objPrestadorVeiculo.getFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgPrestador);
            }
            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        }

        //Forma de Pagamento
        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // Clears the left icon before the async load, so an icon from an earlier render does not
        // linger if the new load fails or there is no icon.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
            // 16 dp converted to pixels; for example, at a density of 2.0 this gives 32 px, and
            // override() scales the icon to 32×32.
            int width = AppUtil.convertDpToPx(activity, 16);
            int height = AppUtil.convertDpToPx(activity, 16);
            // A CustomTarget is used because the image goes into a TextView's compound drawable,
            // not into an ImageView.
            Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(width, height))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}
                    });
        }

        //Histórico
        if (objSolicitacao.isHistorico()) {
            // Historical requests hide the follow-up input, show the rating and occurrence
            // controls, and make the value open the receipt detail, marked by a receipt icon at
            // the end.
            layoutFollowUpObs.setVisibility(View.GONE);
            ratingNota.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);

            textValor.setOnClickListener(textValorClickListener);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_receipt_black_24dp, null), null);

            if (avaliado()) ratingNota.setRating(objSolicitacaoCliente.getObjAvaliacao().getNota());
            if (flagAvaliar) {
                //Aviso de avaliação
                AppUtil.showAlertDialogOK(activity, R.string.msg_solicitacao_detalhe_avaliacao);
                // post() delays the scroll until after layout, so getBottom() reflects the list's
                // laid-out position instead of 0.
                layoutScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutScroll.scrollTo(0, recyclerViewFollowUp.getBottom());
                    }
                });
            }
        } else {
            // Reverses everything the historical branch sets, since an earlier render may have
            // taken that branch.
            layoutFollowUpObs.setVisibility(View.VISIBLE);
            ratingNota.setVisibility(View.GONE);
            btnOcorrencia.setVisibility(View.GONE);

            textValor.setOnClickListener(null);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // Cancelling is offered only when the request is neither a trip in progress (isViagem) nor
        // historical.
        btnCancelar.setVisibility(objSolicitacao.isViagem() || objSolicitacao.isHistorico() ? View.GONE: View.VISIBLE);
    }

    /**
     * Hides the view when its text is empty and shows it otherwise.
     */
    private void setVisibleCampo(TextView textView) {
        textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? View.GONE: View.VISIBLE);
    }

    /**
     * Returns an empty string for a null date instead of passing null to the formatter.
     */
    private String getDateText(Date date) {
        return date == null ? "": AppUtil.formatDateTime(date);
    }

    /**
     * An evaluation counts only when the object exists and its id is positive, so an object with
     * id 0 is treated as not yet evaluated.
     */
    private boolean avaliado() {
        return objSolicitacaoCliente.getObjAvaliacao() != null
                && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    private OnTouchListener ratingNotaTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts on finger release only, and only while the rating is 0. Once evaluated, taps do
            // nothing.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (ratingNota.getRating() <= 0) {
                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                    startActivityForResult(intent, REQUEST_AVALIACAO);
                }
            }
            // Consuming every event keeps the RatingBar from changing under touch; its value
            // changes only through setRating.
            return true;
        }
    };

    /**
     * Opens the occurrence screen for this request. The button is visible only for historical
     * requests.
     */
    private OnClickListener btnOcorrenciaClickListener =  new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, OcorrenciaActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    /**
     * Attached only in the historical branch of exibirDados, which removes it again for other
     * requests.
     */
    private OnClickListener textValorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    private OnClickListener btnCancelarClickListener =  new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for confirmation first; only the positive button calls cancelar, and the
            // negative one just closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .show();
        }
    };

    private OnClickListener btnFollowUpClickListener =  new OnClickListener() {
        @Override
        public void onClick(View view) {
            gravarFollowUp();
        }
    };

    /**
     * A follow-up broadcast is appended exactly like a successfully posted one, keeping the list
     * and the hint current without reloading.
     */
    private BroadcastReceiver mFollowUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mFollowUpReceiver: " + intent.getAction());

            String action = intent.getAction();
            if (action.equals("ACTION_FOLLOW_UP")) {
                FollowUpObjetos objFollowUpObjetos = (FollowUpObjetos)intent.getSerializableExtra(FollowUpObjetos.EXTRA_KEY);
                listAddFollowUp(objFollowUpObjetos);
            }
        }
    };

    /**
     * The response holds a "SolicitacaoCliente" array and only its first element is used. Dates
     * are parsed with the pattern yyyy-MM-dd'T'HH:mm:ss, which has no time zone.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // An empty array makes getJSONObject(0) throw JSONException, which leaves this method
            // through its throws clause before any field is set.
            JSONObject json = jsonObject.getJSONArray("SolicitacaoCliente").getJSONObject(0);

            objSolicitacaoCliente = gson.fromJson(json.toString(), SolicitacaoCliente.class);
            // From here on the provider id comes from the loaded request, not from the intent
            // extra.
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

            // Renders the request, then continues the chain with the provider lookup.
            exibirDados();
            consultarPrestador();
        }
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) progressDialog.dismiss();

            // An empty server message falls back to the default text. This failure shows only a
            // toast, unlike the provider and follow-up failures, which show the retry view.
            String message = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_solicitacao_detalhe_erro_default): errorMessage.getMessage();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "prestadorVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) progressDialog.dismiss();

            // Plain Gson without a date format. getString returns the nested "PrestadorVeiculo"
            // object as JSON text for parsing.
            Gson gson = new Gson();
            objPrestadorVeiculo = gson.fromJson(jsonObject.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            // Re-renders with the provider data, then loads the follow-ups as the last step of the
            // chain.
            exibirDados();
            consultarFollowUp();
        }
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_solicitacao_detalhe_erro_default): errorMessage.getMessage();
            // Retry reruns carregarDados. Since the request object is now set, the chain restarts
            // from the provider lookup.
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback followUpVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "followUpVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // The TypeToken keeps the generic element type, so Gson builds FollowUpObjetos items
            // instead of maps.
            JSONArray jsonArray = jsonObject.getJSONArray("FollowUpObjetos");
            Type listType = new TypeToken<ArrayList<FollowUpObjetos>>(){}.getType();
            List<FollowUpObjetos> lstFollowUpObjetos = gson.fromJson(jsonArray.toString(), listType);
            // The adapter is replaced on every load, so entries appended earlier are dropped in
            // favour of the server's list.
            adapter = new FollowUpObjetosAdapter(activity, lstFollowUpObjetos);
            recyclerViewFollowUp.setAdapter(adapter);

            setFollowUpHint();
        }
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_follow_up_objeto_load_erro_default): errorMessage.getMessage();
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * The response holds the created entry under "FollowUpObjetos". It is appended, and the input
     * is cleared only on success, so the text stays for a resend after an error.
     */
    private VolleyCallback followUpInsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            FollowUpObjetos objFollowUpObjetos = gson.fromJson(jsonObject.getString("FollowUpObjetos"), FollowUpObjetos.class);

            listAddFollowUp(objFollowUpObjetos);

            editFollowUpObs.setText(null);
        }
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onError: " + errorMessage.toString());

            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_follow_up_objeto_enviar_erro_default): errorMessage.getMessage();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * On success, RESULT_OK tells the caller that the request changed, and the screen closes.
     */
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + jsonObject.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_devolucao_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_devolucao_detalhe_cancelar_erro_default): errorMessage.getMessage();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    private void consultarSolicitacao() {
        // Indeterminate and not cancelable, so the user is blocked until a callback or
        // onPause_onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        // The client id is read from shared preferences, with 0 if it was never stored.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        // acompOuHist is sent empty; the lookup is narrowed by request id and by the
        // return-request type constant.
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_DEVOLUCAO));

        // The tag lets onPause_onDestroy cancel this request by name; the same pattern holds for
        // the other calls.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    private void consultarPrestador() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        // Prefers the id stored on the request over the intent extra.
        if (objSolicitacaoCliente != null) {
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        }

        String url = getString(R.string.server_url_webservices) + "Prestador/PrestadorViagem";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, "PRESTADOR_CONSULTAR");
    }

    private void consultarFollowUp() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "FollowUpObjetos/FollowUpObjetosBySolicitacaoID";
        Map<String, String> params = new HashMap<>();
        // Needs objSolicitacaoCliente to be set; this runs only from the provider success
        // callback, which comes after the request is present.
        params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, followUpVolleyCallback, "FOLLOW_UP_OBJETOS_LISTAR");
    }

    /**
     * Posts a new client follow-up and shows a blocking dialog only when the text passes
     * validation; otherwise it does nothing.
     */
    private void gravarFollowUp() {
        boolean isAutorizado = validarFollowUp();

        if (isAutorizado) {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_follow_up_objeto_enviar_processando), true, false);

            String observacao = editFollowUpObs.getText().toString();

            String url = getString(R.string.server_url_webservices) + "FollowUpObjetos/CriarFollowUpObjetos";
            Map<String, String> params = new HashMap<>();
            params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
            // Type 1 marks the message as sent by the client; setFollowUpHint treats type 2 as a
            // reply from the provider.
            params.put("TipoClientePrestadorID", String.valueOf(1));
            params.put("Observacao", observacao);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, followUpInsVolleyCallback, "FOLLOW_UP_OBJETOS_INSERIR");
        }
    }

    /**
     * Rejects empty text without trimming, so text made only of spaces passes and is sent.
     */
    private boolean validarFollowUp() {
        String message = null;
        boolean flag = true;

        if (editFollowUpObs.getText().toString().isEmpty()) {
            flag = false;
        }

        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            flag = false;
        }

        return flag;
    }

    /**
     * The request id and tipo=C go in the query string, so the body map is empty. The dialog is
     * shown right before the call.
     */
    private void cancelar() {
        String url = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
        url +="?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        url +="&tipo=C";
        Map<String, String> params = new HashMap<>();

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_devolucao_detalhe_cancelar_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cancelarVolleyCallback, "SOLICITACAO_CANCELAR");
    }

    /**
     * Creates an empty adapter on demand when a broadcast or post arrives before the server list
     * has loaded, so appending never hits a null adapter.
     */
    private void listAddFollowUp(FollowUpObjetos objFollowUpObjetos) {
        if (adapter == null) {
            List<FollowUpObjetos> lstFollowUpObjetos = new ArrayList<>();
            adapter = new FollowUpObjetosAdapter(activity, lstFollowUpObjetos);
            recyclerViewFollowUp.setAdapter(adapter);
        }

        adapter.add(objFollowUpObjetos);

        setFollowUpHint();
    }

    /**
     * Picks the hint from the last entry. For example, a list ending with type 2 gives the reply
     * hint, while an empty list or a final type 1 gives the default hint. Every caller sets the
     * adapter first.
     */
    private void setFollowUpHint() {
        List<FollowUpObjetos> lstFollowUpObjetos = adapter.getList();
        boolean isRespostaPrestador = false;
        if (lstFollowUpObjetos != null && !lstFollowUpObjetos.isEmpty()) {
            int index = lstFollowUpObjetos.size() - 1;
            long tipoClientePrestadorID = lstFollowUpObjetos.get(index).getTipoClientePrestadorID();
            isRespostaPrestador = tipoClientePrestadorID == 2;
        }
        editFollowUpObs.setHint(isRespostaPrestador ? R.string.follow_up_observacao_resposta_hint: R.string.follow_up_observacao_hint);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful evaluation result, and expects data to carry the Avaliacao
        // extra.
        if (requestCode == REQUEST_AVALIACAO && resultCode == RESULT_OK) {
            objSolicitacaoCliente.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));
            float nota = objSolicitacaoCliente.getObjAvaliacao() == null ? 0f: objSolicitacaoCliente.getObjAvaliacao().getNota();
            ratingNota.setRating(nota);
            // Passes the evaluation on as this screen's result, so the caller also learns the
            // request was rated.
            setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(this.mFollowUpReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels every tag this screen uses and dismisses the dialog, so no request keeps running
        // and no blocking dialog stays on screen.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR", "SOLICITACAO_CANCELAR", "FOLLOW_UP_OBJETOS_LISTAR", "FOLLOW_UP_OBJETOS_INSERIR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The follow-ups are visible on this screen, so any pending follow-up notification is
        // removed whenever it comes to the front.
        NotificationUtil.clearNotification(Constantes.NOTIFICATION_ID_FOLLOW_UP, this);
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
    }

}
