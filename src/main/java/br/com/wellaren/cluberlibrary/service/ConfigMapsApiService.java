/*
 * Fetches the maps API configuration for the stored user and persists it through
 * ConfigMapsApi.saveConfig. onHandleIntent loads usuarioId and resets mTentativa before the first
 * request; the asynchronous callback reuses both fields for its retries, so a later intent starts
 * the count over. Failures are retried, but nothing is broadcast, neither on success nor after
 * giving up.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ConfigMapsApi;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigMapsApiService extends IntentService {

    private static final String TAG = ConfigMapsApiService.class.getSimpleName();

    // Tentativas de conexão ao webService
    private static final int TENTATIVAS_QTDE = 10;

    public static final String EXTRA_OK = "EXTRA_OK";

    /**
     * Counts requests in the current cycle; 1 stands for the first request.
     */
    private int mTentativa = 1;
    private long usuarioId = 0;

    public ConfigMapsApiService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Recupera código do usuário do shared preference
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Defaults to 0 when no user is stored, and that 0 is still sent as usuarioID.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Chama função consultar Config Maps Api
        mTentativa = 1;
        consultarConfigMapsApi();
    }

    private void consultarConfigMapsApi() {
        String api = "ConfigMapsApi/ConfigApp";
        String url = getString(R.string.server_url_webservices) + api;
        Map<String, String> params = new HashMap<>();
        params.put("usuarioID", String.valueOf(usuarioId));
        params.put("tipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));

        VolleyController.getInstance(getApplicationContext())
                .makeRequest(Request.Method.GET, url, params, configMapsApiVolleyCallback,
                        "CONFIG_MAPS_API_CONSULTAR");
    }

    private VolleyCallback configMapsApiVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {

            // The config comes as a JSON string nested under the ConfigMapsApi key and is decoded
            // before it is saved.
            ConfigMapsApi configMapsApi =
                    ConfigMapsApi.decodeJson(jsonObject.getString("ConfigMapsApi"));
            configMapsApi.saveConfig(getApplicationContext());
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "configMapsApiVolleyCallback: onError: " + errorMessage);

            // Tenta novamente até alcançar o número de tentativas
            mTentativa++;
            // Attempt 1 is the first request; after the 10th error mTentativa becomes 11 and
            // retries stop, so at most 10 requests go out, each sent right after the previous
            // error with no delay.
            if (mTentativa <= TENTATIVAS_QTDE) consultarConfigMapsApi();
        }
    };

}
