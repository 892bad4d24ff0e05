/*
 * Asks the app's webservice for a route from an origin to one or more destinations, and hands the
 * resulting Directions to a callback on the UI thread. The public overloads wrap a single
 * destination in a list and load the app SharedPreferences, then the private overload starts a
 * background thread. That thread reads "USUARIO_ID", POSTs to "ConfigMapsApi/Directions" through a
 * blocking VolleyController call, and parses the reply with Directions.fromDevBase. The callback
 * gets onSuccess, notFound when parsing yields null, or onError with any exception thrown along
 * the way, each with the caller's params map.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DirectionsRequest {

    private static final String TAG = DirectionsRequest.class.getSimpleName();

    /**
     * All three methods are called on the UI thread with the same params map that getDirections
     * received, or an empty one if it received null.
     */
    public interface DirectionsCallback {

        void onSuccess(Directions directions, Map<String, Object> callbackParams);
        void notFound(Map<String, Object> callbackParams);
        void onError(Exception e, Map<String, Object> callbackParams);
    }

    public static void getDirections(final Activity activity, LatLng latlngOrigin, LatLng latlngDestination,
                                     final DirectionsCallback callback, Map<String, Object> callbackParams, int tipoDirections) {

        // The single destination is wrapped in a one-element list, so both public overloads share
        // the list-based path.
        List<LatLng> listLatLngDestination = new ArrayList<>(1);
        listLatLngDestination.add(latlngDestination);

        DirectionsRequest.getDirections(activity, latlngOrigin, listLatLngDestination, callback, callbackParams, tipoDirections);
    }

    public static void getDirections(final Activity activity, final LatLng latlngOrigin, final List<LatLng> listLatLngDestination,
                                     final DirectionsCallback callback, Map<String, Object> callbackParams, int tipoDirections) {

        // The preferences are loaded on the calling thread from the application context and then
        // passed to the worker thread.
        final SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        DirectionsRequest.getDirections(activity, sharedPreferences, latlngOrigin, listLatLngDestination, callback, callbackParams, tipoDirections);
    }

    private static void getDirections(final Activity activity, final SharedPreferences sharedPreferences, final LatLng latLngOrigin,
                                      final List<LatLng> listLatLngDestination, final DirectionsCallback callback, Map<String, Object> callbackParams, final int tipoDirections) {

        final Map<String, Object> callbackParamsFinal;
        // A null map is replaced by an empty one, so no callback method receives null.
        if (callbackParams == null) {
            callbackParamsFinal = new HashMap<>();
        } else {
            callbackParamsFinal = callbackParams;
        }

        // A separate thread is needed because getJSONObjectDevBase blocks until the server
        // replies.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Any exception from the request or from parsing, such as a missing
                    // "Directions" key, skips to the catch and becomes onError.
                    final Directions directions = getDirectionsInner(activity, sharedPreferences, latLngOrigin, listLatLngDestination, tipoDirections);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Gson returns null when the "Directions" text is empty or JSON null,
                            // and that case is reported as notFound rather than as an error.
                            if (directions != null) {
                                callback.onSuccess(directions, callbackParamsFinal);
                            } else {
                                callback.notFound(callbackParamsFinal);
                            }
                        }
                    });
                } catch (final Exception exc) {

                    exc.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(exc, callbackParamsFinal);
                        }
                    });
                }
            }
        }).start();
    }

    private static Directions getDirectionsInner(Context context, SharedPreferences sharedPreferences, LatLng latLngOrigin,
                                                 List<LatLng> listLatLngDestination, int tipoDirections) throws Exception {

        // Falls back to 0 when no user id is stored, and 0 is then sent as UsuarioID.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID",0);
        return getDirectionsDevBase(context, latLngOrigin, listLatLngDestination, tipoDirections, usuarioId);
    }

    private static Directions getDirectionsDevBase(Context context, LatLng latLngOrigin,
                                                   List<LatLng> listLatLngDestination, int tipoDirections, long usuarioId) throws Exception {

        JSONObject jsonObject = getJSONObjectDevBase(context, latLngOrigin, listLatLngDestination, tipoDirections, usuarioId);

        return Directions.fromDevBase(context, jsonObject);
    }

    private static JSONObject getJSONObjectDevBase(Context context, LatLng latLngOrigin,
                                                   List<LatLng> listLatLngDestination, int tipoDirections, long usuarioId) {

        String url = context.getString(R.string.server_url_webservices) + "ConfigMapsApi/Directions";

        Map<String, String> params = new HashMap<>();
        params.put("TipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("UsuarioID", String.valueOf(usuarioId));
        params.put("LatOrig", String.valueOf(latLngOrigin.latitude));
        params.put("LngOrig", String.valueOf(latLngOrigin.longitude));
        // All destinations are sent as a single JSON array text after conversion by
        // AppLatLng.listByLatLngs.
        params.put("LatLngDestino", new Gson().toJson(AppLatLng.listByLatLngs(listLatLngDestination)));
        params.put("GetRetornoDirections", String.valueOf(true));

        // A value of 0 or below leaves TipoDirections out of the request entirely.
        if (tipoDirections > 0) {
            params.put("TipoDirections", String.valueOf(tipoDirections));
        }

        // Blocks the worker thread and returns the reply, which fromDevBase then parses.
        return VolleyController.getInstance(context)
                .synchronousRequest(Request.Method.POST, url, params, "DIRECTIONS_API");
    }

}
