/*
 * Lists the signed-in user's alerts from the server and reacts to taps on them. onCreate reads the
 * user id from the app preferences, sets up the list and calls listar. listarVolleyCallback then
 * either shows the empty or error view or installs the adapter with itemClickListener. A tap opens
 * a dialog, and for an unread alert ler posts the read mark; the row position rides along in a
 * params map so lerVolleyCallback can update that row. Both requests carry tags so that
 * onPause_onDestroy can cancel them.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.AlertaNotificacaoAdapter;
import br.com.wellaren.cluberlibrary.classe.AlertaNotificacao;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * The client's alerts (drawer bell, alert notification). Opening an unread alert shows it and marks
 * it read on the server; the bell's unread count is then fetched again.
 */
public class AlertaNotificacaoActivity extends BaseActivity {

    private static final String TAG = AlertaNotificacaoActivity.class.getSimpleName();

    private Activity activity;
    /**
     * This is 0 when no user id is stored, and the value is sent as is in both requests.
     */
    private long usuarioId;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private AlertaNotificacaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_notificacao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.alerta_notificacao_recyclerView);

        activity = this;
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        progressBar = findViewById(R.id.alerta_notificacao_progress);
        recyclerView = findViewById(R.id.alerta_notificacao_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The divider is inset 16 dp at both ends of each row, and createDivider converts that to
        // pixels.
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        listar();
    }

    private void listar() {
        // Any earlier error or empty message is cleared first, since listar is also the error
        // view's retry action.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        String url = getString(R.string.server_url_webservices) + "AlertaNotificacao";
        Map<String, String> params = new HashMap<>();
        // ler sends the same type id 1 in its query string, so both requests address the same
        // user's alerts.
        params.put("tipoClientePrestadorID", String.valueOf(1));
        params.put("usuarioID", String.valueOf(usuarioId));
        // The tag lets onPause_onDestroy cancel a list request that is still pending.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, listarVolleyCallback, "ALERTA_NOTIFICACAO_LISTAR");
    }

    private void ler(AlertaNotificacao alerta, int position) {
        String url = getString(R.string.server_url_webservices) + "AlertaNotificacao/Ler?alertaNotificacaoID=" + alerta.getAlertaNotificacaoID()
                + "&tipoClientePrestadorID=1&usuarioID=" + usuarioId;
        // A Volley callback doesn't carry the row, so its position travels in this map and comes
        // back to lerVolleyCallback.
        Map<String, Object> lerParams = new HashMap<>();
        lerParams.put("position", position);
        // The body is empty because the alert, type and user all go in the URL.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), lerVolleyCallback, lerParams, "ALERTA_NOTIFICACAO_LER");
    }

    private RecyclerViewListenerHack.OnClickListener<AlertaNotificacao> itemClickListener = new RecyclerViewListenerHack.OnClickListener<AlertaNotificacao>() {
        @Override
        public void onClickListener(View view, int position, AlertaNotificacao item) {
            new AlertDialog.Builder(activity)
                    .setTitle(item.getTitulo())
                    .setMessage(item.getMensagem())
                    .setPositiveButton("OK", null)
                    .show();
            // The dialog opens on every tap, but the server is told only about an alert not yet
            // read. Re-opening a read alert sends nothing.
            if (!item.isLido()) ler(item, position);
        }
    };

    private VolleyCallback listarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // A missing AlertaNotificacao member throws JSONException, which reaches onError with
            // a default ErrorMessage. Its message is empty, so the screen's default error text is
            // shown.
            List<AlertaNotificacao> list = AlertaNotificacao.decodeJsonList(jsonObject.getString("AlertaNotificacao"));
            if (list == null || list.isEmpty()) {
                showEmptyView(getString(R.string.msg_alerta_notificacao_listar_vazio));
                return;
            }
            // A new adapter is made on each load, so a retry replaces the whole list.
            adapter = new AlertaNotificacaoAdapter(activity, list, itemClickListener);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "listarVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            String message = errorMessage.getMessage();
            // A message from the server is shown when there is one. An empty message, as in the
            // default ErrorMessage, falls back to the screen's own text.
            if (message.isEmpty()) message = getString(R.string.msg_alerta_notificacao_listar_erro_default);
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listar();
                }
            });
        }
    };

    private VolleyCallbackParams lerVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, Object> params) throws JSONException {
            // Unboxes the position that ler put in the map. The row at that position in the
            // adapter's list is then marked read and redrawn.
            int position = (int) params.get("position");
            adapter.getList().get(position).setLido(true);
            adapter.notifyItemChanged(position);
            // The service stores the new unread count and tells the drawer's bell.
            AlertaNotificacaoIndicadorService.enqueueWork(getApplicationContext(), new Intent(activity, AlertaNotificacaoIndicadorService.class));
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            // A failed read mark is only logged. The row stays unread, so a later tap tries again.
            LogUtil.d(TAG, "lerVolleyCallback: onError: " + errorMessage);
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Both tags are cancelled, so no list or read callback touches the views after the screen
        // pauses or ends.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("ALERTA_NOTIFICACAO_LISTAR", "ALERTA_NOTIFICACAO_LER");
    }
}
