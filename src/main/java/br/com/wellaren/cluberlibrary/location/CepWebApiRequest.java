/*
 * Looks up an address for a CEP by trying three web lookups in turn, getViaCep, then getPostmon,
 * then getRepublicaVirtual, on a background thread, and stops at the first that yields a
 * CepWebApi. Each lookup makes a blocking VolleyController request, maps its own JSON fields, and
 * returns null on any exception so the next lookup is tried. The outcome is posted to the UI
 * thread through the held Activity: onSuccess with the caller's params map, or notFound when all
 * three return null.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.VolleyController;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CepWebApiRequest {

    /**
     * Both methods run on the UI thread; notFound gets no params map.
     */
    public interface CepWebApiCallback {

        void onSuccess(CepWebApi cepWebApi, Map<String, Object> callbackParams);
        void notFound();
    }


    private static final String TAG = CepWebApiRequest.class.getSimpleName();
    private static CepWebApiRequest mInstance;
    private Activity mActivity;

    private CepWebApiRequest(Activity activity) {

        this.mActivity = activity;
    }

    /**
     * Keeps the Activity from the latest call. A call with another Activity creates a new
     * instance that uses that Activity for Volley and runOnUiThread.
     */
    public static synchronized CepWebApiRequest getInstance(Activity activity) {

        if (mInstance == null || mInstance.mActivity != activity) {
            mInstance = new CepWebApiRequest(activity);
        }

        return mInstance;
    }

    public void requestEndereco(final String cep, final CepWebApiCallback callback, Map<String, Object> callbackParams) {

        final Map<String, Object> callbackParamsFinal;
        // A null map is replaced by an empty one, so onSuccess never receives null.
        if (callbackParams == null) {
            callbackParamsFinal = new HashMap<>();
        } else {
            callbackParamsFinal = callbackParams;
        }

        // A separate thread is needed because each lookup blocks until its reply arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {

                CepWebApi cepWebApi = null;
                cepWebApi = getViaCep(cep);

                // The order decides which lookup's data wins; a later one runs only when every
                // earlier one returned null.
                if (cepWebApi == null) {
                    cepWebApi = getPostmon(cep);

                    if (cepWebApi == null) {
                        cepWebApi = getRepublicaVirtual(cep);
                    }
                }

                final CepWebApi cepWebApiFinal = cepWebApi;

                // The callback runs on the UI thread, so it may update views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (cepWebApiFinal != null) {
                            callback.onSuccess(cepWebApiFinal,callbackParamsFinal);
                        } else {
                            callback.notFound();
                        }
                    }
                });
            }
        }).start();
    }

    private CepWebApi getViaCep(String cep) {

        CepWebApi cepWebApi = null;

        try {

            // For example, a cep of "01001000" gives the configured base URL followed by
            // "ws/01001000/json/".
            String url = mActivity.getString(R.string.cep_viacep_url) + "ws/" + cep + "/json/";

            Map<String,String> params = new HashMap<>();

            JSONObject jsonObject = VolleyController.getInstance(mActivity)
                    .synchronousRequest(Request.Method.GET,url,params,"CEP_CONSULTAR",false);


            // getString throws when a key is missing, and the catch below then returns null so
            // getPostmon is tried.
            String logradouro = jsonObject.getString("logradouro").trim();
            String bairro = jsonObject.getString("bairro").trim();
            String cidade = jsonObject.getString("localidade").trim();
            String estado = jsonObject.getString("uf").trim();

            cepWebApi = new CepWebApi(logradouro,bairro,cidade,estado,cep);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cepWebApi;
    }

    private CepWebApi getPostmon(String cep) {

        CepWebApi cepWebApi = null;

        try {

            String url = mActivity.getString(R.string.cep_postmon_url) + "v1/cep/" + cep;

            Map<String,String> params = new HashMap<>();

            JSONObject jsonObject = VolleyController.getInstance(mActivity)
                    .synchronousRequest(Request.Method.GET,url,params,"CEP_CONSULTAR",false);


            // optString yields "" for a missing street or neighbourhood, so a reply with only city
            // and state still succeeds; cidade and estado stay required.
            String logradouro = jsonObject.optString("logradouro").trim();
            String bairro = jsonObject.optString("bairro").trim();
            String cidade = jsonObject.getString("cidade").trim();
            String estado = jsonObject.getString("estado").trim();

            cepWebApi = new CepWebApi(logradouro,bairro,cidade,estado,cep);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cepWebApi;
    }

    private CepWebApi getRepublicaVirtual(String cep) {

        CepWebApi cepWebApi = null;

        try {

            String url = mActivity.getString(R.string.cep_republicavirtual_url) + "web_cep.php";

            Map<String,String> params = new HashMap<>();
            // The cep and the format go in the params map rather than in the path, unlike the
            // other two lookups.
            params.put("cep",cep);
            params.put("formato","json");

            JSONObject jsonObject = VolleyController.getInstance(mActivity)
                    .synchronousRequest(Request.Method.GET,url,params,"CEP_CONSULTAR",false);


            String tipoLogradouro = jsonObject.getString("tipo_logradouro").trim();
            String logradouro = jsonObject.getString("logradouro").trim();
            String bairro = jsonObject.getString("bairro").trim();
            String cidade = jsonObject.getString("cidade").trim();
            String estado = jsonObject.getString("uf").trim();

            // Joins type and name and trims, e.g. "Rua" and "Augusta" give "Rua Augusta", while an
            // empty type gives just "Augusta".
            logradouro = (tipoLogradouro + " " + logradouro).trim();

            cepWebApi = new CepWebApi(logradouro,bairro,cidade,estado,cep);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cepWebApi;
    }
}
