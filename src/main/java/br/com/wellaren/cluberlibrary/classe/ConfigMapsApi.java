/*
 * Holds map-provider settings that arrive as JSON, are decoded by Gson through decodeJson, and are
 * then written to the app's SharedPreferences by saveConfig. Several getters substitute
 * ClUber.Defaults values when a field is zero or empty. saveConfig reads through those getters, so
 * the stored preferences hold the resolved values rather than the raw JSON ones. Call decodeJson
 * first, then saveConfig on the result.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ConfigMapsApi {

    /**
     * Gson fills these by reflection with its default naming, so each field name must match the
     * JSON key exactly, capitals included; a key absent from the JSON leaves the field at 0, false
     * or null.
     */
    private String GoogleWebServicesApiKey;
    private String MapboxWebServicesApiKey;
    private String HereWebServicesApiKey;
    private String HereAppID;
    private String HereAppCode;
    private int StaticMaps_MapsApiID;
    private int MapaWeb_MapsApiID;
    private float TS_Places;
    private String ModoPrevisaoViagem;
    private boolean ConsultaDirectionsViagemMeio;
    private boolean ConsultaDirectionsViagemFinal;
    private boolean GeocodeGoogleContingencia;
    private boolean DirectionsGoogleContingencia;
    private boolean GeocodeMapaNativoAndroid;
    private boolean GeocodeMapaNativoIOS;
    private int ModoDirectionsRota;
    private boolean PlacesDevBase;
    private boolean GeocodeLatLonReal;
    private int Places_MapsApiID;

    public String getGoogleWebServicesApiKey() {
        return GoogleWebServicesApiKey;
    }

    public String getMapboxWebServicesApiKey() {
        return MapboxWebServicesApiKey;
    }

    public String getHereWebServicesApiKey() {
        return HereWebServicesApiKey;
    }

    public String getHereAppID() {
        return HereAppID;
    }

    public String getHereAppCode() {
        return HereAppCode;
    }

    /**
     * Zero doubles as not set: a payload without this key leaves the int at 0, so the getter
     * returns ClUber.Defaults.STATIC_MAPS_MAPS_API instead; getMapaWeb_MapsApiID and
     * getModoDirectionsRota follow the same rule with their own defaults.
     */
    public int getStaticMaps_MapsApiID() {
        return (StaticMaps_MapsApiID == 0) ? ClUber.Defaults.STATIC_MAPS_MAPS_API : StaticMaps_MapsApiID;
    }

    public int getMapaWeb_MapsApiID() {
        return (MapaWeb_MapsApiID == 0) ? ClUber.Defaults.MAPA_WEB_MAPS_API : MapaWeb_MapsApiID;
    }

    /**
     * Depends on Places_MapsApiID, which has no getter and is not saved: when it equals
     * Constantes.Tipos.MAPS_API_GOOGLE the result is forced to 0f whatever TS_Places holds;
     * otherwise TS_Places is returned unchanged.
     */
    public float getTS_Places() {
        return (Places_MapsApiID == Constantes.Tipos.MAPS_API_GOOGLE) ? 0f : TS_Places;
    }

    /**
     * TextUtils.isEmpty covers both null and an empty string, so either yields
     * ClUber.Defaults.MODO_PREVISAO_VIAGEM.
     */
    public String getModoPrevisaoViagem() {
        return (TextUtils.isEmpty(ModoPrevisaoViagem)) ? ClUber.Defaults.MODO_PREVISAO_VIAGEM : ModoPrevisaoViagem;
    }

    public boolean isConsultaDirectionsViagemMeio() {
        return ConsultaDirectionsViagemMeio;
    }

    public boolean isConsultaDirectionsViagemFinal() {
        return ConsultaDirectionsViagemFinal;
    }

    public boolean isGeocodeGoogleContingencia() {
        return GeocodeGoogleContingencia;
    }

    public boolean isDirectionsGoogleContingencia() {
        return DirectionsGoogleContingencia;
    }

    public int getModoDirectionsRota() {
        return (ModoDirectionsRota == 0) ? ClUber.Defaults.MODO_DIRECTIONS_ROTA : ModoDirectionsRota;
    }

    public boolean isPlacesDevBase() {
        return PlacesDevBase;
    }

    public boolean isGeocodeLatLonReal() {
        return GeocodeLatLonReal;
    }

    /**
     * Writes every value through its getter, so the defaults above are what gets stored; for
     * example a payload lacking ModoDirectionsRota saves ClUber.Defaults.MODO_DIRECTIONS_ROTA
     * under MODO_DIRECTIONS_ROTA, not 0. Keys already in the preferences but not written here keep
     * their old values.
     */
    public void saveConfig(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesUtil.getAppSharedPreferences(context).edit();

        editor.putString("GOOGLE_WEBSERVICES_API_KEY", getGoogleWebServicesApiKey());
        editor.putString("MAPBOX_WEBSERVICES_API_KEY", getMapboxWebServicesApiKey());
        editor.putString("HERE_WEBSERVICES_API_KEY", getHereWebServicesApiKey());
        editor.putString("HERE_APP_ID", getHereAppID());
        editor.putString("HERE_APP_CODE", getHereAppCode());
        editor.putInt("STATIC_MAPS_MAPS_API", getStaticMaps_MapsApiID());
        editor.putInt("MAPA_WEB_MAPS_API", getMapaWeb_MapsApiID());
        editor.putFloat("TS_PLACES", getTS_Places());
        editor.putString("MODO_PREVISAO_VIAGEM", getModoPrevisaoViagem());
        editor.putBoolean("CONSULTA_DIRECTIONS_VIAGEM_MEIO", isConsultaDirectionsViagemMeio());
        editor.putBoolean("CONSULTA_DIRECTIONS_VIAGEM_FINAL", isConsultaDirectionsViagemFinal());
        editor.putBoolean("GEOCODE_GOOGLE_CONTINGENCIA", isGeocodeGoogleContingencia());
        editor.putBoolean("DIRECTIONS_GOOGLE_CONTINGENCIA", isDirectionsGoogleContingencia());
        // The single GEOCODE_MAPA_NATIVO key takes the Android flag read by isGeocodeMapaNativo.
        editor.putBoolean("GEOCODE_MAPA_NATIVO", isGeocodeMapaNativo());
        editor.putInt("MODO_DIRECTIONS_ROTA", getModoDirectionsRota());
        editor.putBoolean("PLACES_DEVBASE", isPlacesDevBase());
        editor.putBoolean("GEOCODE_LAT_LON_REAL", isGeocodeLatLonReal());

        // commit writes synchronously, so the values are on disk when saveConfig returns, at the
        // cost of blocking the calling thread.
        editor.commit();
    }

    public boolean isGeocodeMapaNativo() {
        return GeocodeMapaNativoAndroid;
    }

    // -- ConfigMapsApi
    public static ConfigMapsApi decodeJson(String jsonString) {
        // Malformed JSON makes Gson throw JsonSyntaxException; null or empty input returns null
        // rather than an object.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(jsonString, ConfigMapsApi.class);
    }

}
