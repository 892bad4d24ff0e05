/*
 * Fetches the signed-in user's rating history from the webservice and shows the average score, a
 * count and bar for each score from 1 to 5, and a list of comments. onCreate binds every view,
 * reads the user id from shared preferences and starts carregarDados, which shows the spinner and
 * sends a GET tagged "NOTA_HISTORICO". On success the callback parses the JSON with Gson and
 * passes it to exibirDados. On failure it shows the error view with a retry that calls
 * carregarDados again. exibirDados finally hands the average to atualizarNota, which saves it and
 * broadcasts only when it changed.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.AvaliacaoComentarioAdapter;
import br.com.wellaren.cluberlibrary.classe.AvaliacaoHistorico;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class AvaliacaoHistoricoActivity extends BaseActivity {

    public static final String TAG = "AvaliacaoHistoricoActivity";

    /**
     * Holds this activity as the context for Volley, the layout manager and the adapter; it is set
     * in onCreate before any of them is used.
     */
    private Activity activity;

    private SharedPreferences sharedPreferences;

    /**
     * progressBar is the loading indicator, while progressBar1 to progressBar5 are the per-score
     * bars filled by exibirDados.
     */
    private ProgressBar progressBar, progressBar1, progressBar2, progressBar3, progressBar4, progressBar5;
    private TextView textNotaMedia;
    private TextView textQtde1, textQtde2, textQtde3, textQtde4, textQtde5;
    private TextView textComentariosMsg;
    private RecyclerView recyclerView;

    /**
     * Sent as clienteID in the request URL; it is 0 when no "USUARIO_ID" preference exists.
     */
    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_avaliacao_historico);
        setDisplayHomeAsUpEnabled(true, true);
        // Registers the error and data views that carregarDados and the callback later hide and
        // show.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.avaliacao_historico_progress);
        progressBar1 = (ProgressBar) findViewById(R.id.avaliacao_historico_progress_1);
        progressBar2 = (ProgressBar) findViewById(R.id.avaliacao_historico_progress_2);
        progressBar3 = (ProgressBar) findViewById(R.id.avaliacao_historico_progress_3);
        progressBar4 = (ProgressBar) findViewById(R.id.avaliacao_historico_progress_4);
        progressBar5 = (ProgressBar) findViewById(R.id.avaliacao_historico_progress_5);

        textNotaMedia = (TextView) findViewById(R.id.avaliacao_historico_text_nota_media);

        textQtde1 = (TextView) findViewById(R.id.avaliacao_historico_text_qtde_1);
        textQtde2 = (TextView) findViewById(R.id.avaliacao_historico_text_qtde_2);
        textQtde3 = (TextView) findViewById(R.id.avaliacao_historico_text_qtde_3);
        textQtde4 = (TextView) findViewById(R.id.avaliacao_historico_text_qtde_4);
        textQtde5 = (TextView) findViewById(R.id.avaliacao_historico_text_qtde_5);

        textComentariosMsg = (TextView) findViewById(R.id.avaliacao_historico_comentarios_msg);
        recyclerView = (RecyclerView) findViewById(R.id.avaliacao_historico_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = RecyclerViewListenerHack.createDivider(activity, LinearLayoutManager.VERTICAL, 16, 16);
        recyclerView.addItemDecoration(itemDecoration);

        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Runs last, because the callback writes into the views bound above.
        carregarDados();
    }

    private void carregarDados() {
        hideErrorView();

        // Resets the screen to its loading state, so a retry does not keep the error view or an
        // empty-comments message from an earlier load.
        setViewDataVisible(false);
        progressBar.setVisibility(View.VISIBLE);
        textComentariosMsg.setVisibility(View.GONE);

        // The user id goes in the query string, so for usuarioId 42 the URL ends in
        // "Avaliacao/Historico?clienteID=42" and params stays empty.
        String url = getString(R.string.server_url_webservices) + "Avaliacao/Historico" + "?clienteID=" + usuarioId;
        Map<String, String> params = new HashMap<>();
        // The tag must match the one passed to cancelRequest in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, avaliacaoHistoricoVolleyCallback, "NOTA_HISTORICO");
    }

    private VolleyCallback avaliacaoHistoricoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "avaliacaoHistoricoVolleyCallback: onSuccess: " + response.toString());

            progressBar.setVisibility(View.GONE);
            setViewDataVisible(true);

            Gson gson = new Gson();
            // The value under "AvaliacaoHistorico" is read as text and mapped by Gson. If the key
            // is absent, getString throws the JSONException that onSuccess declares.
            AvaliacaoHistorico avaliacaoHistorico = gson.fromJson(response.getString("AvaliacaoHistorico"), AvaliacaoHistorico.class);
            exibirDados(avaliacaoHistorico);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "avaliacaoHistoricoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);
            String msg = errorMessage.getMessage();
            // Falls back to the default rating error text when the server message is empty.
            String error = (msg.isEmpty()) ? getString(R.string.msg_avaliacao_erro_default) : msg;
            showErrorView(error, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private void exibirDados(AvaliacaoHistorico avaliacaoHistorico) {
        AvaliacaoHistorico.Notas notas = avaliacaoHistorico.getQtdNotas();

        // The total count becomes the maximum of every bar, so each bar shows its score's share of
        // all ratings. For example, with 10 ratings of which 4 are fives, progressBar5 fills to
        // 4/10.
        int maxValue = notas.getQtdTotal();
        textNotaMedia.setText(getString(R.string.nota, notas.getNotaMedia()));

        textQtde1.setText(String.valueOf(notas.getQtdNota1()));
        textQtde2.setText(String.valueOf(notas.getQtdNota2()));
        textQtde3.setText(String.valueOf(notas.getQtdNota3()));
        textQtde4.setText(String.valueOf(notas.getQtdNota4()));
        textQtde5.setText(String.valueOf(notas.getQtdNota5()));

        progressBar1.setMax(maxValue);
        progressBar2.setMax(maxValue);
        progressBar3.setMax(maxValue);
        progressBar4.setMax(maxValue);
        progressBar5.setMax(maxValue);

        // The animated setProgress overload exists only from API 24 onward, so older devices set
        // the value without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar1.setProgress(notas.getQtdNota1(), true);
            progressBar2.setProgress(notas.getQtdNota2(), true);
            progressBar3.setProgress(notas.getQtdNota3(), true);
            progressBar4.setProgress(notas.getQtdNota4(), true);
            progressBar5.setProgress(notas.getQtdNota5(), true);
        } else {
            progressBar1.setProgress(notas.getQtdNota1());
            progressBar2.setProgress(notas.getQtdNota2());
            progressBar3.setProgress(notas.getQtdNota3());
            progressBar4.setProgress(notas.getQtdNota4());
            progressBar5.setProgress(notas.getQtdNota5());
        }

        // A null or empty comment list shows the empty message instead of an adapter.
        if (avaliacaoHistorico.getLstComentarioNota() != null && !avaliacaoHistorico.getLstComentarioNota().isEmpty()) {
            AvaliacaoComentarioAdapter adapter = new AvaliacaoComentarioAdapter(activity, avaliacaoHistorico.getLstComentarioNota());
            recyclerView.setAdapter(adapter);
        }
        else {
            textComentariosMsg.setVisibility(View.VISIBLE);
            textComentariosMsg.setText(R.string.msg_avaliacao_historico_comentarios_vazio);
        }

        // Runs after the screen is filled, so a broadcast fires only once data has been shown.
        atualizarNota(notas.getNotaMedia());
    }

    // Stores the new average rating and notifies listeners that user data changed
    private void atualizarNota(double notaMedia) {
        // A missing "NOTA_MEDIA" preference reads as 0, so the first nonzero average is always
        // saved and broadcast.
        if (notaMedia != sharedPreferences.getFloat("NOTA_MEDIA", 0f)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat("NOTA_MEDIA", (float) notaMedia);
            // commit writes synchronously, so the new value is stored before the broadcast below
            // goes out.
            editor.commit();

            // Only receivers in this process that are registered with LocalBroadcastManager for
            // "ACTION_ATUALIZAR_USUARIO" get this intent.
            Intent intent = new Intent("ACTION_ATUALIZAR_USUARIO");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the request tagged in carregarDados, so a pending reply is dropped rather than
        // delivered to this screen after the hook runs.
        VolleyController.getInstance(activity).cancelRequest("NOTA_HISTORICO");
    }
}
