package br.com.wellaren.cluberlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a new FCM token to the server for the logged-in user, or keeps it locally until the user
 * logs in.
 */
public class AtualizarFcmService extends IntentService {

    private static String TAG = AtualizarFcmService.class.getSimpleName();

    /**
     * Reset to 1 per intent; with TENTATIVAS_QTDE 5, a token is sent at most five times.
     */
    private int mTentativa = 1;
    private static final int TENTATIVAS_QTDE = 5;

    public static final String EXTRA_TOKEN = "EXTRA_TOKEN";

    /**
     * Kept in fields so the retry in onError can resend the same user and token.
     */
    private long usuarioId;
    private String token;

    public AtualizarFcmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mTentativa = 1;

        // Atualiza fcm
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String fcmId = sharedPreferences.getString("FCM_ID", null);

        token = null;
        try {
            token = intent.getStringExtra(EXTRA_TOKEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Quando não conseguir atualizar o fcm_id, irá tentar novamente depois
        processar(usuarioId, token, fcmId);
    }

    /**
     * A null or empty token does nothing, and a token equal to the saved FCM_ID is not resent.
     */
    private void processar(long usuarioId, String fcmNovo, String fcmSalvo) {

        // Confere se tem um token válido
        if (TextUtils.isEmpty(fcmNovo))
            return;

        // Confere se token do fcm é diferente do que está na base para atualizar
        if (fcmSalvo == null || !fcmSalvo.equals(fcmNovo)) {
            // Verifica se usuário está logado para atualizar a base, senão salva no sharedpref para atualizar depois
            if (usuarioId > 0) {
                // Usuário está logado, tenta atualizar base imediatamente para que o push fique sempre atualizado
                atualizar(usuarioId, fcmNovo);
            } else {
                // Não está logado ainda, aguarda usuário logar para atualizar a base
                SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
                // Here token and fcmNovo hold the same value.
                sharedPreferences.edit().putString("FCM_ID", token).apply();
            }
        }
    }

    private void atualizar(long usuarioId, String fcmId) {
        String api = "Cliente/AtualizarFcm?clienteID=";
        String url = getString(R.string.server_url_webservices) + api + usuarioId;
        Map<String, String> params = new HashMap<>();
        params.put("fcmId", fcmId);
        params.put("plataforma", "A");
        // callbackParams travels to the callback, so onSuccess stores exactly the token that was sent.
        Map<String, Object> callbackParams = new HashMap<>();
        callbackParams.put("fcmId", fcmId);
        VolleyController.getInstance(getApplicationContext())
                .makeRequest(Request.Method.POST, url, params, atualizarFCMCallbackParams, callbackParams,
                        "FCM_ATUALIZAR");

    }

    private VolleyCallbackParams atualizarFCMCallbackParams = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, Object> params) throws JSONException {

            String fcmId = (String) params.get("fcmId");

            // Salva no shared o fcm_id para não precisar solicitar atualização da base
            SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
            // FCM_ID is written only after the server accepts the token, so after a failed send it
            // still differs and the next intent with this token tries again.
            sharedPreferences.edit().putString("FCM_ID", fcmId).apply();
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {

            mTentativa++;
            if (mTentativa <= TENTATIVAS_QTDE)
                atualizar(usuarioId, token);
        }
    };

}
