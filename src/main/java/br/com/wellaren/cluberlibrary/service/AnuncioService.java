/*
 * Runs ad-related server calls as queued background work: callers use enqueueWorkMode, which packs
 * a mode and an ad id into an Intent, and onHandleWork dispatches on that mode. Because
 * onHandleWork runs on a JobIntentService worker thread, each branch can use the blocking
 * synchronousRequest of VolleyController. The show and click modes POST to counter endpoints with
 * the id in the query string. The get mode reads the user and coordinates from shared preferences,
 * reverse geocodes them, queries the ad list and announces the result through a local
 * ACTION_ANUNCIO_GET broadcast.
 */
package br.com.wellaren.cluberlibrary.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Anuncio;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AlarmUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnuncioService extends JobIntentService {

    public static String EXTRA_MODE = "EXTRA_MODE";
    /**
     * Values carried in EXTRA_MODE; onHandleWork compares them with ==, so any other value is
     * accepted but does nothing.
     */
    public static int MODE_GET = 1;
    public static int MODE_SHOW = 2;
    public static int MODE_CLICK = 3;

    private static String TAG = AnuncioService.class.getSimpleName();
    // Unique job ID for this service.
    static final int JOB_ID = Constantes.JobID.ANUNCIO;

    /**
     * Fixes the service class and JOB_ID, since JobIntentService expects every enqueue for one
     * class to use the same job id.
     */
    private static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AnuncioService.class, JOB_ID, work);
    }

    /**
     * The id matters only for MODE_SHOW and MODE_CLICK; MODE_GET ignores it, which is why
     * AlarmReceiver passes 0.
     */
    public static void enqueueWorkMode(Context context, int mode, long anuncioId) {
        enqueueWork(context, new Intent(context, AnuncioService.class)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(Anuncio.EXTRA_ANUNCIO_ID, anuncioId));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent, or one without these extras, falls back to MODE_GET with id 0.
        int mode = MODE_GET;
        long anuncioId = 0;
        if (intent != null) {
            anuncioId = intent.getLongExtra(Anuncio.EXTRA_ANUNCIO_ID, 0);
            mode = intent.getIntExtra(EXTRA_MODE, MODE_GET);
        }

        if (mode == MODE_GET) anuncioGet();
        else if (mode == MODE_SHOW) anuncioShow(anuncioId);
        else if (mode == MODE_CLICK) anuncioClick(anuncioId);
    }

    private void anuncioShow(long anuncioId){
        String api = "Anuncio/IncrementarVisualizacao";
        // For id 42 this builds the base URL plus Anuncio/IncrementarVisualizacao?anuncioID=42;
        // params stay empty and the returned JSON is ignored.
        String url = getString(R.string.server_url_webservices) + api + "?anuncioID=" + anuncioId;
        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(getApplicationContext())
                .synchronousRequest(Request.Method.POST, url, params, "ANUNCIO_SHOW");
    }

    private void anuncioClick(long anuncioId){
        String api = "Anuncio/IncrementarClique";
        String url = getString(R.string.server_url_webservices) + api + "?anuncioID=" + anuncioId;
        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(getApplicationContext())
                .synchronousRequest(Request.Method.POST, url, params, "ANUNCIO_CLICK");
    }

    private void anuncioGet(){
        // Called before the try block, so this call is made again even when anything below throws.
        AlarmUtil.setAnuncioAlarm(getApplicationContext());

        try {
            SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
            long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
            String latitude = sharedPreferences.getString("LATITUDE", "");
            // If either stored value is not a parseable number, parseDouble throws and the catch
            // ends the call with no request and no broadcast.
            String longitude = sharedPreferences.getString("LONGITUDE", "");

            // Geocode
            GeocodeSearch geocodeSearch =
                    GeocodeSearch.withLatLng(
                            new LatLng(
                                    Double.parseDouble(latitude),
                                    Double.parseDouble(longitude)
                            )
                    );
            Geocode geocode = GeocodeRequest.getGeocodeSynchronous(
                    getApplicationContext(), geocodeSearch, false, true);

            // Url requisição
            String api = "Anuncio";
            String url = getString(R.string.server_url_webservices) + api;
            Map<String, String> params = new HashMap<>();
            params.put("tipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
            params.put("usuarioID", String.valueOf(usuarioId));
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            // A null geocode only drops cidade and estado; the query still goes out with the
            // coordinates alone.
            if (geocode != null) {
                params.put("cidade", geocode.getCity());
                params.put("estado", geocode.getState());
            }
            JSONObject jsonObject = VolleyController.getInstance(getApplicationContext())
                    .synchronousRequest(Request.Method.GET, url, params,
                            "ANUNCIO_CONSULTAR");

            // A null response, or one holding an error key, sends no broadcast, so listeners get
            // no signal of the failure.
            if (jsonObject != null && !jsonObject.has("error")) {
                Gson gson = new Gson();
                // The ad list arrives as a JSON string nested under the ModelAnuncios key; if that
                // key is missing, getString throws JSONException into the catch below.
                ModelAnuncios modelAnuncios = gson.fromJson(jsonObject.getString("ModelAnuncios"), ModelAnuncios.class);

                Intent anuncioIntent = new Intent("ACTION_ANUNCIO_GET");
                anuncioIntent.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
                // Only receivers registered with LocalBroadcastManager in this process for
                // ACTION_ANUNCIO_GET get the result.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(anuncioIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
