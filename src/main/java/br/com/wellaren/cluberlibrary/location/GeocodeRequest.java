/*
 * Resolves a GeocodeSearch (text or coordinates) into a Geocode, either on the device with
 * Android's Geocoder or through a POST to the server's ConfigMapsApi/Geocode endpoint, whose reply
 * Geocode.fromDevBase parses. The public overloads read the app SharedPreferences and pass
 * everything to private methods. Those methods either run the lookup on a new thread and post the
 * outcome to the activity's UI thread through the callback interfaces, or run it on the caller's
 * thread for getGeocodeSynchronous. getGeocodeInner chooses the route, applies the optional
 * fallback to the server, and may replace the result's coordinates with the searched ones.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GeocodeRequest {

    private static final String TAG = GeocodeRequest.class.getSimpleName();

    /**
     * Overloads without flagNativo pass false. Each overload reads the app SharedPreferences
     * through the activity's application context before delegating.
     */
    public static void getGeocode(final Activity activity, final String address, final GeocodeCallback callback, Map<String, Object> callbackParams, boolean checkContingencia) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLocation(address), callback, callbackParams, checkContingencia, false);
    }

    public static void getGeocode(final Activity activity, final String address, final GeocodeCallback callback, Map<String, Object> callbackParams, boolean checkContingencia, boolean flagNativo) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLocation(address), callback, callbackParams, checkContingencia, flagNativo);
    }

    public static void getGeocode(final Activity activity, final double lat, final double lng, final GeocodeCallback callback, Map<String, Object> callbackParams, boolean checkContingencia) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLatLng(new LatLng(lat, lng)), callback, callbackParams, checkContingencia, false);
    }

    public static void getGeocode(final Activity activity, final double lat, final double lng, final GeocodeCallback callback, Map<String, Object> callbackParams, boolean checkContingencia, boolean flagNativo) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLatLng(new LatLng(lat, lng)), callback, callbackParams, checkContingencia, flagNativo);
    }

    public static void getGeocode(final Activity activity, final GeocodeSearch objSearch, final GeocodeCallback callback, Map<String, Object> callbackParams, boolean checkContingencia) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), objSearch, callback, callbackParams, checkContingencia, false);
    }

    public static void getGeocode(final Activity activity, final GeocodeSearch objSearch, final GeocodeCallback callback, Map<String, Object> callbackParams, boolean checkContingencia, boolean flagNativo) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), objSearch, callback, callbackParams, checkContingencia, flagNativo);
    }

    public static void getGeocode(final Activity activity, final List<GeocodeSearch> listSearch, final GeocodeListCallback callback, Map<String, Object> callbackParams, boolean checkContingencia) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), listSearch, callback, callbackParams, checkContingencia, false);
    }

    public static void getGeocode(final Activity activity, final List<GeocodeSearch> listSearch, final GeocodeListCallback callback, Map<String, Object> callbackParams, boolean checkContingencia, boolean flagNativo) {
        getGeocode(activity, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), listSearch, callback, callbackParams, checkContingencia, flagNativo);
    }

    /**
     * Runs the whole lookup, including any network request, on the calling thread and lets its
     * exceptions propagate; it returns null when nothing is found.
     */
    public static Geocode getGeocodeSynchronous(final Context context, final GeocodeSearch objSearch, boolean checkContingencia) throws Exception {
        return getGeocodeSynchronous(context, objSearch, checkContingencia, false);
    }

    public static Geocode getGeocodeSynchronous(final Context context, final GeocodeSearch objSearch, boolean checkContingencia, boolean flagNativo) throws Exception {
        return getGeocodeInner(context, SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext()), objSearch, checkContingencia, flagNativo);
    }

    /**
     * A null callbackParams is replaced by an empty map, so callbacks always receive a non-null
     * map. A null Geocode leads to notFound and an exception to onError; every callback is posted
     * through activity.runOnUiThread.
     */
    private static void getGeocode(final Activity activity, final SharedPreferences sharedPreferences, final GeocodeSearch objSearch, final GeocodeCallback callback, Map<String, Object> callbackParams, final boolean checkContingencia, final boolean flagNativo) {
        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Geocode geocode = getGeocodeInner(activity, sharedPreferences, objSearch, checkContingencia, flagNativo);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (geocode != null) {
                                callback.onSuccess(geocode, callbackParamsFinal);
                            } else {
                                callback.notFound(callbackParamsFinal);
                            }
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, callbackParamsFinal);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Resolves the searches one at a time in list order. The first search with no result posts
     * notFound and stops, discarding geocodes already found, so onSuccess fires only when every
     * search resolved. An exception on any item ends the loop with onError, and an empty list
     * gives onSuccess with an empty list.
     */
    private static void getGeocode(final Activity activity, final SharedPreferences sharedPreferences, final List<GeocodeSearch> listSearch, final GeocodeListCallback callback, Map<String, Object> callbackParams, final boolean checkContingencia, final boolean flagNativo) {
        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Geocode> listGeocode = new ArrayList<Geocode>();
                try {
                    for (GeocodeSearch itemSearch : listSearch) {
                        final Geocode geocode = getGeocodeInner(activity, sharedPreferences, itemSearch, checkContingencia, flagNativo);
                        if (geocode != null) {
                            listGeocode.add(geocode);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.notFound(callbackParamsFinal);
                                }
                            });
                            return;
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(listGeocode, callbackParamsFinal);
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, callbackParamsFinal);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * When the search's getMapsApiNativoCorrect(flagNativo) is true, the device geocoder runs
     * first. Its exceptions are only printed, so the server fallback can still run; otherwise the
     * server is asked directly. The user id comes from USUARIO_ID and defaults to 0.
     */
    private static Geocode getGeocodeInner(final Context context, final SharedPreferences sharedPreferences, final GeocodeSearch objSearch, boolean checkContingencia, boolean flagNativo) throws Exception {
        Geocode result = null;
        if (objSearch.getMapsApiNativoCorrect(flagNativo)) {
            try {
                result = getGeocodeNativo(context, objSearch);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Fall back to the web service when the native geocoder gives no street
            if (checkContingencia && (result == null || TextUtils.isEmpty(result.getStreet()))) {
                result = getGeocodeDevBase(context, objSearch, sharedPreferences.getLong("USUARIO_ID", 0));
            }
        } else {
            result = getGeocodeDevBase(context, objSearch, sharedPreferences.getLong("USUARIO_ID", 0));
        }

        // With GEOCODE_LAT_LON_REAL set and a coordinate search, the result keeps the searched
        // point instead of the provider's. For example, a search at (-23.5, -46.6) keeps exactly
        // those coordinates even if the address resolves to a nearby point.
        if (result != null && objSearch.getLatLng() != null && sharedPreferences.getBoolean("GEOCODE_LAT_LON_REAL", false)) {
            result.setLatLng(objSearch.getLatLng().latitude, objSearch.getLatLng().longitude);
        }
        return result;
    }

    /**
     * Coordinates take priority over text, and at most one match is requested. Returns null when
     * neither coordinates nor text is set, or when the geocoder finds nothing.
     */
    private static Geocode getGeocodeNativo(Context context, GeocodeSearch objSearch) throws Exception {
        Geocode result = null;
        Geocoder geocoder = new Geocoder(context.getApplicationContext());
        List<Address> addressList = null;
        if (objSearch.getLatLng() != null) {
            addressList = geocoder.getFromLocation(objSearch.getLatLng().latitude, objSearch.getLatLng().longitude, 1);
        } else if (!TextUtils.isEmpty(objSearch.getLocation())) {
            addressList = geocoder.getFromLocationName(objSearch.getLocation(), 1);
        }

        Address geocodeNativo = null;
        if (addressList != null && addressList.size() > 0) {
            geocodeNativo = addressList.get(0);
        }

        LogUtil.d(TAG, "Address: " + geocodeNativo);

        if (geocodeNativo != null) {
            // Passing null as the typed text makes fromNativo use the joined address lines as the
            // description.
            result = Geocode.fromNativo(geocodeNativo, null);
        }
        return result;
    }

    /**
     * When the search yields no server parameters, its own getGeocode() is returned without any
     * request. Otherwise the search's location text is passed on as the typed description.
     */
    private static Geocode getGeocodeDevBase(Context context, GeocodeSearch objSearch, long usuarioID) throws Exception {
        Map<String, String> queryParams = objSearch.getGeocodeParamsDevBase();

        if (queryParams == null) {
            return objSearch.getGeocode();
        }

        return Geocode.fromDevBase(getJSONObjectFromDevBase(context, queryParams, usuarioID), objSearch.getLocation());
    }

    private static JSONObject getJSONObjectFromDevBase(Context context, Map<String, String> queryParams, long usuarioID) {
        String URL = context.getString(R.string.server_url_webservices) + "ConfigMapsApi/Geocode";

        // The params are copied before TipoEntidadeID and UsuarioID are added, so the map returned
        // by the search is not changed.
        queryParams = new HashMap<>(queryParams);
        queryParams.put("TipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        queryParams.put("UsuarioID", String.valueOf(usuarioID));

        // Sends the POST through VolleyController's synchronous request tagged "GEOCODE_API" and
        // returns the JSON object that getGeocodeDevBase passes to Geocode.fromDevBase.
        return VolleyController.getInstance(context).synchronousRequest(Request.Method.POST, URL, queryParams, "GEOCODE_API");
    }

    /**
     * Outcome of one asynchronous lookup, always invoked on the UI thread. callbackParams is the
     * caller's map, or an empty one when null was given.
     */
    public interface GeocodeCallback {
        void onSuccess(Geocode result, Map<String, Object> callbackParams);

        void onError(Exception ex, Map<String, Object> callbackParams);

        void notFound(Map<String, Object> callbackParams);
    }

    /**
     * List counterpart of GeocodeCallback. notFound means at least one search in the list had no
     * result, and no partial list is delivered.
     */
    public interface GeocodeListCallback {
        void onSuccess(List<Geocode> result, Map<String, Object> callbackParams);

        void onError(Exception ex, Map<String, Object> callbackParams);

        void notFound(Map<String, Object> callbackParams);
    }
}
