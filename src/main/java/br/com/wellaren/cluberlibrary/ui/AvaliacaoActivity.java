/*
 * Screen where a client rates the provider who served one request. onCreate takes the request,
 * provider and ad data from the launching intent, and carregarDados fetches whatever is missing in
 * a fixed chain: first the request, then its provider, then exibirDados fills the form. A failure
 * at either fetch shows an error view whose retry restarts that chain. Submitting posts the
 * rating; on success the saved Avaliacao is returned with RESULT_OK and the screen finishes. Ads
 * come from the intent or a later local broadcast, and leaving by back or home can broadcast a
 * check for other pending ratings.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class AvaliacaoActivity extends BaseActivity
{
    /**
     * Boolean intent extra; when true, leaving by back or the home button broadcasts
     * ACTION_VERIFICAR_AVALIACAO through verificarAvaliacaoPendente.
     */
    public static final String EXTRA_VERIFICAR_PENDENTE = "EXTRA_VERIFICAR_PENDENTE";

    public static final String TAG = AvaliacaoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * One dialog slot shared by all three requests: each show replaces it, and each callback and
     * onPause_onDestroy dismiss whatever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;
    private boolean flagVerificarPendente;
    /**
     * Request id from the intent, 0 when absent; only used as the solicitacaoID parameter when the
     * request object itself was not passed in.
     */
    private long solicitacaoId;
    /**
     * Comes from the intent or from solicitacaoVolleyCallback; while it is null, carregarDados
     * fetches it before anything else.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Comes from the intent or from prestadorVolleyCallback; exibirDados dereferences it, so it
     * must be set before display.
     */
    private PrestadorVeiculo objPrestadorVeiculo;
    /**
     * Only read by carregarAnuncio; later ads arrive through mAnuncioReceiver instead.
     */
    private ModelAnuncios objModelAnuncios;

    private TextView textSolicitacaoDataHora;
    private TextView textSolicitacaoId;
    private TextView textSolicitacaoOrigem;
    private RecyclerView recyclerViewDestino;
    private ImageView imgPrestador;
    private TextView textPrestadorNome;
    private RatingBar ratingNota;
    private EditText editComentario;
    private CheckBox chkBlacklist;
    private Button btnAvaliar;
    private AnuncioView anuncioView;

    /**
     * Submit handler; nothing is sent unless validar accepts the rating and comment.
     */
    private View.OnClickListener btnAvaliarClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (validar())
            {
                // The cast truncates a fractional rating, so 3.5 stars is sent as Nota 3.
                int nota = (int) ratingNota.getRating();
                String comentario = editComentario.getText().toString();
                // Client id stored in preferences; 0 is sent when no USUARIO_ID is stored.
                long clienteId = sharedPreferences.getLong("USUARIO_ID", 0L);
                // "true" needs the box both visible and checked, so a box that was checked and
                // then hidden by a rating change sends "false".
                String blackList = chkBlacklist.getVisibility() == View.VISIBLE && chkBlacklist.isChecked() ? "true" : "false";

                // The blacklist flag travels in the query string while the other fields go as POST
                // parameters.
                String url = getString(R.string.server_url_webservices) + "Avaliacao?blackList=" + blackList;

                Map<String, String> params = new HashMap<>();
                // Request and provider ids come from the loaded request; exibirDados, which makes
                // this button visible, runs only after the request is set.
                params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
                params.put("ClienteID", String.valueOf(clienteId));
                params.put("PrestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
                params.put("Nota", String.valueOf(nota));
                params.put("Comentario", comentario);
                params.put("DePara", "CP");

                // Indeterminate, non-cancelable dialog that stays until a callback or
                // onPause_onDestroy dismisses it.
                progressDialog = ProgressDialog.show(activity,
                        "",
                        getString(R.string.msg_avaliacao_processando),
                        true, false);

                // The NOTA_ENVIAR tag is what onPause_onDestroy cancels.
                VolleyController.getInstance(activity)
                        .makeRequest(Request.Method.POST, url, params, notaVolleyCallback, "NOTA_ENVIAR");
            }
        }
    };

    /**
     * Attached only when the UTILIZA_BLACKLIST preference is on; the checkbox shows only for a
     * rating of exactly 1 chosen by the user, and any other value or programmatic change hides it.
     */
    private RatingBar.OnRatingBarChangeListener ratingNotaRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener()
    {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
        {
            if (fromUser && rating == 1)
            {
                chkBlacklist.setVisibility(View.VISIBLE);
            }
            else
            {
                chkBlacklist.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Replaces the footer ads when ads arrive by local broadcast; a model without rating ads
     * passes null to the view.
     */
    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ANUNCIO_GET"))
            {
                ModelAnuncios model = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                ListaAnuncios listaAnuncios = model.getAnunciosAvaliacao();
                anuncioView.setAnuncios(listaAnuncios == null ? null : listaAnuncios.getListaRodape());
            }
        }
    };

    /**
     * Handles the rating POST; only success closes the screen.
     */
    private VolleyCallback notaVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject response) throws JSONException
        {
            LogUtil.d(TAG, "notaVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Gson gson = new Gson();
            // The Avaliacao is parsed from the string held under "Avaliacao"; if that key is
            // missing, getString throws JSONException out of onSuccess.
            Avaliacao avaliacao = gson.fromJson(response.getString("Avaliacao"), Avaliacao.class);

            String mensagem = getString(R.string.msg_avaliacao_ok_default);
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.putExtra(Avaliacao.EXTRA_KEY, avaliacao);
            // The caller receives the saved rating under Avaliacao.EXTRA_KEY; on error the screen
            // stays open so the user can resubmit.
            setResult(RESULT_OK, intent);

            finish();
        }

        @Override
        public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "notaVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String mensagem = error.getMessage();
            // A non-empty server message is shown as is; an empty one falls back to the default
            // rating error text.
            if (mensagem.isEmpty()) mensagem = getString(R.string.msg_avaliacao_erro_default);

            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * First step of the load chain, fetching the request when the intent did not carry it.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject response) throws JSONException
        {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onSuccess: " + response.toString());

            // Dismissed here even on success, because consultarPrestador immediately shows its own
            // dialog.
            if (progressDialog != null) progressDialog.dismiss();

            // Date pattern Gson applies to the request's date fields, with no time zone or
            // fractional seconds.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();
            JSONArray jsonArray = response.getJSONArray("SolicitacaoCliente");
            // Only the first array element is used; an empty array makes getJSONObject throw
            // JSONException.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(jsonObject.toString(), SolicitacaoCliente.class);

            // A parsed request moves the chain on to the provider fetch; a null result is routed
            // to onError with a new ErrorMessage so the same error view and retry apply.
            if (objSolicitacaoCliente != null)
            {
                consultarPrestador();
            }
            else
            {
                onError(new ErrorMessage());
            }
        }

        @Override
        public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String mensagem = error.getMessage();
            if (mensagem.isEmpty()) mensagem = getString(R.string.msg_solicitacao_detalhe_erro_default);

            // Retry reruns carregarDados, which resumes at the first object still missing.
            showErrorView(mensagem, new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Second step of the load chain, fetching the provider named by the request.
     */
    private VolleyCallback prestadorVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject response) throws JSONException
        {
            LogUtil.d(TAG, "prestadorVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Gson gson = new Gson();
            objPrestadorVeiculo = gson.fromJson(response.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            // Both objects are now set, which exibirDados requires.
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage error)
        {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String mensagem = error.getMessage();
            if (mensagem.isEmpty()) mensagem = getString(R.string.msg_avaliacao_prestador_erro_default);

            showErrorView(mensagem, new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    carregarDados();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_avaliacao);

        // Registers the error view and data view ids with BaseActivity before any load can call
        // showErrorView or hideErrorView.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        flagVerificarPendente = getIntent().getBooleanExtra(EXTRA_VERIFICAR_PENDENTE, false);
        solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0L);
        // Each Serializable extra is null when absent, and that nullness decides what
        // carregarDados must fetch.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        textSolicitacaoDataHora = (TextView) findViewById(R.id.avaliacao_text_solicitacao_datahora);
        textSolicitacaoId = (TextView) findViewById(R.id.avaliacao_text_solicitacao_id);
        textSolicitacaoOrigem = (TextView) findViewById(R.id.avaliacao_text_solicitacao_origem);
        recyclerViewDestino = (RecyclerView) findViewById(R.id.avaliacao_recyclerView_solicitacao_destino);

        imgPrestador = (ImageView) findViewById(R.id.avaliacao_img_prestador);
        textPrestadorNome = (TextView) findViewById(R.id.avaliacao_text_prestador_nome);

        ratingNota = (RatingBar) findViewById(R.id.avaliacao_rating_nota);
        editComentario = (EditText) findViewById(R.id.avaliacao_edit_comentario);
        chkBlacklist = (CheckBox) findViewById(R.id.avaliacao_check_blacklist);
        btnAvaliar = (Button) findViewById(R.id.avaliacao_btn);
        anuncioView = (AnuncioView) findViewById(R.id.avaliacao_anuncio_view);

        btnAvaliar.setOnClickListener(btnAvaliarClickListener);

        // Without this preference, no listener is attached and the rating never changes the
        // checkbox visibility.
        if (sharedPreferences.getBoolean("UTILIZA_BLACKLIST", false))
        {
            ratingNota.setOnRatingBarChangeListener(ratingNotaRatingBarChangeListener);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewDestino.setLayoutManager(layoutManager);
        recyclerViewDestino.setHasFixedSize(false);

        // Ads are set before loading, so footer and full-screen ads appear whether or not the data
        // fetch succeeds.
        carregarAnuncio();
        carregarDados();

        // Registered on the application context's manager; onDestroy unregisters through the same
        // context.
        IntentFilter mFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .registerReceiver(mAnuncioReceiver, mFilter);
    }

    /**
     * Picks the first missing piece; for example, an intent carrying the request but no provider
     * skips straight to consultarPrestador, and one carrying both displays at once with no network
     * call.
     */
    private void carregarDados()
    {
        // Clears the error view left by a failed attempt before retrying.
        hideErrorView();

        if (objSolicitacaoCliente == null)
        {
            consultarSolicitacao();
        }
        else if (objPrestadorVeiculo == null)
        {
            consultarPrestador();
        }
        else
        {
            exibirDados();
        }
    }

    /**
     * Requires both objSolicitacaoCliente and objPrestadorVeiculo to be non-null.
     */
    private void exibirDados()
    {
        textSolicitacaoDataHora.setText(AppUtil.formatDateTime(objSolicitacaoCliente.getObjSolicitacao().getDataHoraCriacao(),
                "dd/MM/yy HH:mm"));
        textSolicitacaoId.setText(String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        // Shows the return text when it is non-empty, otherwise the origin address.
        textSolicitacaoOrigem.setText(TextUtils.isEmpty(objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto()) ? objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco() : objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto());
        recyclerViewDestino.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino()));

        // A photo is loaded only for a non-empty URL; otherwise the image view is left unchanged.
        if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto()))
        {
            Glide.with(activity)
                    .load(objPrestadorVeiculo.getFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPrestador);
        }
        textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());

        // The submit button becomes visible only here, once all data is on screen.
        btnAvaliar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the ad view up front; when the intent carried rating ads, footer ads go to the view
     * and the full-screen list goes to AnuncioActivity.shouldAndOpenActivity with this screen's
     * tag.
     */
    private void carregarAnuncio()
    {
        anuncioView.setVisibility(View.GONE);

        if (objModelAnuncios != null)
        {
            ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosAvaliacao();
            if (listaAnuncios != null)
            {
                anuncioView.setAnuncios(listaAnuncios.getListaRodape());
                AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
            }
        }
    }

    /**
     * A rating below 1 is rejected; from 1 up to below 5 a non-blank comment is required; 5 stars
     * allows an empty comment. For example, 4.5 stars with a comment of only spaces trims to empty
     * and is rejected. Only one message is shown per check.
     */
    private boolean validar()
    {
        boolean save = true;
        float nota = ratingNota.getRating();
        String comentario = editComentario.getText().toString().trim();

        if (nota < 1)
        {
            save = false;
            Toast.makeText(activity, R.string.msg_avaliacao_nota_vazio, Toast.LENGTH_LONG).show();
        }
        else if (nota < 5 && comentario.isEmpty())
        {
            save = false;
            Toast.makeText(activity, R.string.msg_avaliacao_comentario_vazio, Toast.LENGTH_LONG).show();
        }

        return save;
    }

    private void verificarAvaliacaoPendente()
    {
        // Sends nothing unless the launching intent asked for the pending check.
        if (flagVerificarPendente)
        {
            Intent intent = new Intent("ACTION_VERIFICAR_AVALIACAO");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * GET with the stored client id (0 when none) and the request id from the intent, tagged so it
     * can be cancelled.
     */
    private void consultarSolicitacao()
    {
        progressDialog = ProgressDialog.show(activity,
                "",
                getString(R.string.msg_solicitacao_detalhe_processando),
                true, false);

        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0L);

        String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacao";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    /**
     * Reads the provider id from the already loaded request, so it must run only after
     * objSolicitacaoCliente is set.
     */
    private void consultarPrestador()
    {
        progressDialog = ProgressDialog.show(activity,
                "",
                getString(R.string.msg_avaliacao_prestador_processando),
                true, false);

        long prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

        String url = getString(R.string.server_url_webservices) + "Prestador/PrestadorViagem";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, "PRESTADOR_CONSULTAR");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .unregisterReceiver(mAnuncioReceiver);
    }

    /**
     * Cancels any of the three tagged requests still pending and dismisses the dialog, so no
     * callback should land on a paused or destroyed screen.
     */
    @Override
    protected void onPause_onDestroy()
    {
        VolleyController.getInstance(activity)
                .cancelRequest("NOTA_ENVIAR", "SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onBackPressed()
    {
        // The superclass handles the back press before the pending-rating broadcast is sent.
        super.onBackPressed();

        verificarAvaliacaoPendente();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home button sends the pending-rating broadcast and then lets the superclass
            // handle the item.
            case android.R.id.home:
                verificarAvaliacaoPendente();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
