package br.com.wellaren.cluberlibrary.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.AlertaNotificacaoActivity;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the unread alert count, stores it and notifies local listeners; with EXTRA_REFRESH it
 * also posts a notification when the count rose.
 */
public class AlertaNotificacaoIndicadorService extends JobIntentService {

    private static final String TAG = AlertaNotificacaoIndicadorService.class.getSimpleName();

    /**
     * Total requests per job, counting the first: 2 means one retry after a failed request.
     */
    private static final int TENTATIVAS_QTDE = 2;

    public static final String EXTRA_REFRESH = "EXTRA_REFRESH";

    // Unique job ID for this service.
    static final int JOB_ID = Constantes.JobID.ALERTA_NOTIFICACAO_INDICADOR;

    /**
     * Reset to 1 in onHandleWork for each job, so failures from an earlier job don't use up this
     * job's attempts.
     */
    private int mTentativa = 1;
    private boolean refreshAlertaNotificacaoIndicador = false;
    private SharedPreferences sharedPreferences;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, AlertaNotificacaoIndicadorService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        refreshAlertaNotificacaoIndicador = intent.getBooleanExtra(EXTRA_REFRESH, false);

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Chama função consultar indicador alerta
        mTentativa = 1;
        consultarIndicadorAlerta();
    }

    private void consultarIndicadorAlerta(){
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String api = "AlertaNotificacao/QuantidadeNaoLidos";
        String url = getString(R.string.server_url_webservices) + api;
        Map<String, String> params = new HashMap<>();
        params.put("tipoClientePrestadorID", String.valueOf(1));
        params.put("usuarioID", String.valueOf(usuarioId));
        VolleyController.getInstance(getApplicationContext())
                .makeRequest(Request.Method.GET, url, params, alertaIndicadorVolleyCallback,
                        "ALERTA_NOTIFICACAO_INDICADOR");
    }

    private VolleyCallback alertaIndicadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {

            // A missing field yields 0, which is then stored as the new count.
            int quantidadeNaoLidos = jsonObject.optInt("QuantidadeNaoLidos");
            // The previous count must be read before the put below overwrites it; swapping the two
            // lines would make both values always equal.
            int quantidadeAnterior = sharedPreferences.getInt("ALERTA_NOTIFICACAO_INDICADOR", 0);
            sharedPreferences.edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", quantidadeNaoLidos).commit();

            Intent intent = new Intent("ACTION_ALERTA_NOTIFICACAO_INDICADOR");
            // Listeners are told on every success, whether or not a notification follows.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            // Example: stored 3 and server 5 notifies; 5 to 5 or 5 to 2 does not.
            if (refreshAlertaNotificacaoIndicador) {
                // Notifica somente quando aumentou a quantidade de não lidos
                if (quantidadeNaoLidos > quantidadeAnterior) {
                    String titulo = getString(R.string.msg_notification_alerta_notificacao_titulo);
                    String texto = getString(R.string.msg_notification_alerta_notificacao_texto);

                    Intent notificacaoIntent = new Intent(getApplicationContext(), AlertaNotificacaoActivity.class);
                    notificacaoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    NotificationUtil.sendNotification(getApplicationContext(), Constantes.NOTIFICATION_ID, R.drawable.ic_notification,
                            titulo, texto, notificacaoIntent);
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "alertaIndicadorVolleyCallback: onError: " + errorMessage);

            mTentativa++;
            // The first failure triggers one retry; a second failure ends the job with no further
            // request and no broadcast.
            if (mTentativa <= TENTATIVAS_QTDE) consultarIndicadorAlerta();
        }
    };

}
