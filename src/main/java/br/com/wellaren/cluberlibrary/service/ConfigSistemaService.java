/*
 * Downloads the system configuration with a parameterless GET, stores it with
 * ConfigSistema.saveConfig and reports the outcome through a local ACTION_CONFIG_SISTEMA broadcast
 * whose EXTRA_OK is true on success. Errors trigger an immediate new request, and only once
 * mTentativa passes TENTATIVAS_QTDE is a broadcast with EXTRA_OK false sent. onHandleIntent resets
 * the counter before each cycle.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ConfigSistema;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSistemaService extends IntentService {

    private static final String TAG = ConfigSistemaService.class.getSimpleName();

    // Tentativas de conexão ao webService
    private static final int TENTATIVAS_QTDE = 10;

    public static final String EXTRA_OK = "EXTRA_OK";

    /**
     * Attempt counter shared by onHandleIntent and the callback; 1 means the first request.
     */
    private int mTentativa = 1;

    public ConfigSistemaService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Chama função consultar Config Sistema
        mTentativa = 1;
        consultarConfigSistema();
    }

    private void consultarConfigSistema() {
        String api = "ConfigSistema/ConfigApp";
        String url = getString(R.string.server_url_webservices) + api;
        // Empty map, because this endpoint takes no user or entity parameters.
        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(getApplicationContext())
                .makeRequest(Request.Method.GET, url, params, configSistemaVolleyCallback,
                        "CONFIG_SISTEMA_CONSULTAR");
    }

    private VolleyCallback configSistemaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "configSistemaVolleyCallback: onSuccess: " + jsonObject.toString());

            ConfigSistema configSistema =
                    ConfigSistema.decodeJson(jsonObject.getString("ConfigSistema"));
            configSistema.saveConfig(getApplicationContext(), true);

            // Sent only after saveConfig returns, so a listener reacting to EXTRA_OK true runs
            // after the save call.
            Intent intent = new Intent("ACTION_CONFIG_SISTEMA");
            intent.putExtra(EXTRA_OK, true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "configSistemaVolleyCallback: onError: " + errorMessage);

            // Notifica quando alcança o número de tentativas
            mTentativa++;
            // With a limit of 10, errors 1 to 9 each trigger a retry; the 10th raises mTentativa
            // to 11 and sends the failure broadcast instead, after 10 requests in total.
            if (mTentativa <= TENTATIVAS_QTDE)
                consultarConfigSistema();
            else {
                Intent intent = new Intent("ACTION_CONFIG_SISTEMA");
                intent.putExtra(EXTRA_OK, false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
    };

}
