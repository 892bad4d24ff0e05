/*
 * Looks up place suggestions and place details through the app's own web service, on a background
 * thread, and hands results to callbacks on the activity's UI thread. Search runs getPlaces, then
 * getPlacesInner, which fills a missing origin from preferences or defaults. It then goes through
 * getPlacesDevBase and a blocking Volley POST, and Places.fromDevBase parses the result. Details
 * runs getPlacesDetailsGoogleDevBase, which POSTs the place id, parses a Geocode and stores it on
 * the passed Places. Both flows read USUARIO_ID from preferences and send it with the request.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlacesRequest {

    //Constants
    private static final String TAG = "PlacesRequest";
    /**
     * Minutes converted to milliseconds in float arithmetic, then truncated to long; for example,
     * 3 minutes gives 3 × 60 × 1000 = 180000.
     */
    public static final long GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS = (long) (ClUber.Defaults.GOOGLE_SESSION_TOKEN_REFRESH_MINUTES * 60f * 1000f);



    public static void getPlaces(final Activity activity, final LatLng latLngOrigin, final String query,
                                 final String sessionToken, final PlacesCallback callback, final Map<String, Object> callbackParams) {

        // A null map is replaced so callbacks never receive null params; the caller's map is
        // passed through as the same instance.
        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;

        // synchronousRequest returns the JSON directly, so the call blocks; running it here keeps
        // that wait off the UI thread. Each call starts a new thread with no cancellation.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Places> listPlaces = PlacesRequest.getPlacesInner(activity, latLngOrigin, query, sessionToken);

                    // Both outcomes are posted to the UI thread, so callback code may touch views.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null list comes from Places.fromDevBase when the provider id
                            // matches no known parser; it is reported as an Exception with no
                            // message.
                            if (listPlaces != null) {
                                callback.onSuccess(listPlaces, callbackParamsFinal);
                            } else {
                                callback.onError(new Exception(), callbackParamsFinal);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Network, JSON and parsing failures all end here and reach onError on the UI
                    // thread, so each call ends in exactly one callback.
                    e.printStackTrace();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e, callbackParamsFinal);
                        }
                    });
                }
            }
        });
        thread.start();

    }

    /**
     * Mutates the given Places instead of returning a new one. Success is decided only by whether
     * a Geocode was attached, and onSuccess receives that same instance.
     */
    public static void getPlacesDetailsGoogleDevBase(final Activity activity, final Places places, final String sessionToken,
                                                    final PlacesDetailsCallback callback, final Map<String, Object> callbackParams) {

        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
                    // Falls back to 0 when no user id has been stored.
                    long usuarioId = preferences.getLong("USUARIO_ID", 0l);

                    Geocode geocode = PlacesRequest.getPlacesDetailsDevBase(activity, places, sessionToken, usuarioId);
                    // Set before the callback even when null, which overwrites any earlier
                    // geocode. The coordinate fields of places are left unchanged.
                    places.setGeocode(geocode);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (places.getGeocode() != null) {
                                callback.onSuccess(places, callbackParamsFinal);
                            } else {
                                callback.onError(new Exception(), callbackParamsFinal);
                            }
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e, callbackParamsFinal);
                        }
                    });
                }
            }
        });
        thread.start();

    }



    private static List<Places> getPlacesInner(Context context, LatLng latLngOrigin, String query, String sessionToken) throws Exception {
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        long usuarioId = preferences.getLong("USUARIO_ID", 0l);

        // A non-null origin skips preferences entirely. Missing keys give "", and
        // Double.parseDouble("") throws, which drops to the default coordinates. For example,
        // "-23.5" and "-46.6" give LatLng(-23.5, -46.6).
        if (latLngOrigin == null) {
            try {
                String latitudeString = preferences.getString("LATITUDE", "");
                String longitudeString = preferences.getString("LONGITUDE", "");

                double latitude = Double.parseDouble(latitudeString);
                double longitude = Double.parseDouble(longitudeString);

                latLngOrigin = new LatLng(latitude, longitude);
            } catch (Exception e) {
                latLngOrigin = new LatLng(ClUber.Defaults.LATITUDE, ClUber.Defaults.LONGITUDE);
            }
        }

        return PlacesRequest.getPlacesDevBase(context, latLngOrigin, query, sessionToken, usuarioId);
    }

    private static List<Places> getPlacesDevBase(Context context, LatLng latLngOrigin, String query, String sessionToken, long usuarioId) throws Exception {
        JSONObject jsonObject = PlacesRequest.getJSONObjectDevBase(context, latLngOrigin, query, sessionToken, usuarioId);
        return Places.fromDevBase(jsonObject);
    }

    private static JSONObject getJSONObjectDevBase(Context context, LatLng latLngOrigin, String query, String sessionToken, long usuarioId) {
        // The endpoint path is appended to the base URL taken from string resources.
        String url = context.getString(R.string.server_url_webservices) + "ConfigMapsApi/Places";

        Map<String, String> params = new HashMap<>();
        params.put("TipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("UsuarioID", String.valueOf(usuarioId));
        params.put("Lat", String.valueOf(latLngOrigin.latitude));
        params.put("Lng", String.valueOf(latLngOrigin.longitude));
        // query and sessionToken are sent as given, without trimming or null checks.
        params.put("Param", query);
        params.put("SessionString", sessionToken);

        // 1 = POST
        return VolleyController.getInstance(context).synchronousRequest(Request.Method.POST, url, params, "PLACES_API");
    }

    private static Geocode getPlacesDetailsDevBase(Context context, Places places, String sessionToken, long usuarioId) throws Exception {
        JSONObject jsonObject = PlacesRequest.getJSONObjectDetailDevBase(context, places, sessionToken, usuarioId);
        // The place's combined text, main plus " - " plus secondary, is handed to the Geocode
        // parser together with the response.
        return Geocode.fromDevBasePlacesDetails(jsonObject, places.getCompleteText());
    }

    private static JSONObject getJSONObjectDetailDevBase(Context context, Places places, String sessionToken, long usuarioId) {
        String url = context.getString(R.string.server_url_webservices) + "ConfigMapsApi/PlacesDetails";

        Map<String, String> params = new HashMap<>();
        params.put("TipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("UsuarioID", String.valueOf(usuarioId));
        // Only Google-built entries carry a place id; Mapbox and HERE entries were created with
        // null here.
        params.put("PlaceID", places.getPlaceId());
        params.put("SessionString", sessionToken);

        // 1 = POST
        return VolleyController.getInstance(context).synchronousRequest(Request.Method.POST, url, params, "PLACES_API");
    }



    /**
     * Called on the UI thread, once per getPlaces call, with either the parsed list or the
     * failure.
     */
    public interface PlacesCallback {
        public void onSuccess(List<Places> listPlaces, Map<String, Object> params);
        public void onError(Exception e, Map<String, Object> params);
    }

    /**
     * onSuccess receives the same Places passed to the request, now holding a non-null Geocode.
     */
    public interface PlacesDetailsCallback {
        public void onSuccess(Places places, Map<String, Object> params);
        public void onError(Exception e, Map<String, Object> params);
    }

}
