/*
 * Represents one place suggestion: its display texts, the provider place id, the provider id, an
 * optional Geocode and a coordinate pair. It also builds lists of suggestions from search
 * responses. fromDevBase reads the server's "Places" wrapper and picks a parser by its MapsApiID.
 * A positive id hands the raw provider payload to fromGoogle, fromMapbox or fromHere. Any other id
 * deserializes a ready-made array with Gson. Coordinates are left at 0.0 unless a constructor
 * fills them, and getLatLng reads that pair as "no position".
 */
package br.com.wellaren.cluberlibrary.location;

import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Places implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.location.Places";

    private String mainText;
    private String secondaryText;
    private String placeId;
    /**
     * Provider that produced this entry, compared against the Constantes.Tipos.MAPS_API_* values.
     */
    private int mapsApiId;
    private Geocode geocode;
    /**
     * Stays 0.0 when built through the four-argument constructor or from a null Geocode; getLatLng
     * treats 0,0 as unknown.
     */
    private double latitude;
    private double longitude;

    public Places(String mainText, String secondaryText, String placeId, int mapsApiId) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
    }

    public Places(String mainText, String secondaryText, String placeId, int mapsApiId, double latitude, double longitude) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies the coordinates out of a non-null geocode, so getLatLng works without going back to
     * the Geocode; a null geocode leaves both at 0.0.
     */
    public Places(String mainText, String secondaryText, String placeId, int mapsApiId, Geocode geocode) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.geocode = geocode;

        if (this.geocode != null) {
            latitude = this.geocode.getLatitude();
            longitude = this.geocode.getLongitude();
        }
    }

    public Places(Geocode geocode) {
        // geocode is dereferenced before delegation, so it must be non-null. The empty secondary
        // text makes getCompleteText return just the address description.
        this(geocode.getAddressDescription(), "", geocode.getPlaceId(), geocode.getMapsApiId(), geocode);
    }



    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public Geocode getGeocode() {
        return geocode;
    }

    /**
     * Only replaces the reference; latitude and longitude keep the values set at construction, so
     * getLatLng does not follow a new geocode.
     */
    public void setGeocode(Geocode geocode) {
        this.geocode = geocode;
    }

    public String getCompleteText() {
        String texto = mainText;

        // TextUtils.isEmpty covers null too, which matters for Mapbox entries built with null
        // secondary text. Example: "Rua A" and "Centro" give "Rua A - Centro", while "Rua A" with
        // null gives "Rua A".
        if (!TextUtils.isEmpty(secondaryText)) {
            texto += " - " + secondaryText;
        }

        return texto;
    }

    public LatLng getLatLng() {
        // An exact 0,0 pair is read as unset, so a real point at 0,0 also returns null.
        if (latitude == 0d && longitude == 0d) {
            return null;
        } else {
            return new LatLng(latitude, longitude);
        }
    }



    /**
     * Google results carry no coordinates, only place_id, which the details request later uses. A
     * missing main_text or place_id makes getString throw, which aborts the whole list. A missing
     * secondary_text yields "" via optString.
     */
    public static List<Places> fromGoogle(JSONObject jsonObject) throws Exception {
        List<Places> lista = new ArrayList<>();
        JSONArray jsonArrayPredictions = jsonObject.getJSONArray("predictions");

        for (int i = 0; i < jsonArrayPredictions.length(); i++) {
            JSONObject objPredictions = jsonArrayPredictions.getJSONObject(i);

            JSONObject objStructuredFormatting = objPredictions.getJSONObject("structured_formatting");
            String mainText = objStructuredFormatting.getString("main_text");
            String secondaryText = objStructuredFormatting.optString("secondary_text");
            String placeId = objPredictions.getString("place_id");

            lista.add(new Places(mainText, secondaryText, placeId, Constantes.Tipos.MAPS_API_GOOGLE));
        }

        return lista;
    }

    public static List<Places> fromMapbox(JSONObject jsonObject, boolean addGeocode) throws Exception {
        List<Places> lista = new ArrayList<>();
        JSONArray jsonArrayFeatures = jsonObject.getJSONArray("features");

        for (int i = 0; i < jsonArrayFeatures.length(); i++) {
            JSONObject objFeatures = jsonArrayFeatures.getJSONObject(i);

            String mainText = objFeatures.getString("place_name");

            if (addGeocode) {
                // With addGeocode the coordinates come from the Geocode through the five-argument
                // constructor; placeId stays null either way.
                lista.add(new Places(mainText, null, null, Constantes.Tipos.MAPS_API_MAPBOX, Geocode.fromMapbox(objFeatures, mainText)));
            } else {
                // Mapbox "center" is [longitude, latitude], hence index 1 for latitude. For
                // example, [-46.6, -23.5] gives latitude -23.5 and longitude -46.6.
                JSONArray array = objFeatures.getJSONArray("center");
                double latitude = array.getDouble(1);
                double longitude = array.getDouble(0);

                lista.add(new Places(mainText, null, null, Constantes.Tipos.MAPS_API_MAPBOX, latitude, longitude));
            }
        }

        return lista;
    }

    public static List<Places> fromHere(JSONObject jsonObject) throws Exception {
        List<Places> lista = new ArrayList<>();
        JSONArray jsonArrayResults = jsonObject.getJSONArray("results");

        // Takes at most the first 5 results, whatever the array holds.
        for (int i = 0; i < jsonArrayResults.length() && i < 5; i++) {
            JSONObject objResults = jsonArrayResults.getJSONObject(i);

            String mainText = objResults.getString("title");
            // Multi-line vicinity becomes one line, for example "Rua A\nCentro" becomes "Rua A -
            // Centro". A missing vicinity gives "".
            String secondaryText = objResults.optString("vicinity", "").replace("\n", " - ");
            JSONArray array = objResults.getJSONArray("position");
            // HERE "position" is [latitude, longitude], the reverse of Mapbox's "center".
            double latitude = array.getDouble(0);
            double longitude = array.getDouble(1);
            
            lista.add(new Places(mainText, secondaryText, null, Constantes.Tipos.MAPS_API_HERE, latitude, longitude));
        }

        return lista;
    }

    public static List<Places> fromDevBase(JSONObject jsonObject) throws Exception {
        JSONObject placesObject = jsonObject.getJSONObject("Places");

        int mapsApiId = placesObject.getInt("MapsApiID");

        // A positive id means "Objeto" holds the provider's raw response. A positive id that
        // matches none of the three providers returns null, which PlacesRequest.getPlaces reports
        // through onError.
        if (mapsApiId > 0) {
            JSONObject objeto = placesObject.getJSONObject("Objeto");

            if (mapsApiId == Constantes.Tipos.MAPS_API_GOOGLE) {
                return fromGoogle(objeto);
            } else if (mapsApiId == Constantes.Tipos.MAPS_API_MAPBOX) {
                return fromMapbox(objeto, true);
            } else if (mapsApiId == Constantes.Tipos.MAPS_API_HERE) {
                return fromHere(objeto);
            }

            return null;
        } else {
            // A zero or negative id means "Objeto" is already an array in the server's own format.
            List<Places> lista = new ArrayList<>();
            JSONArray jsonArrayPlaces = placesObject.getJSONArray("Objeto");

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // PlacesDevBase objects instead of untyped maps; a null result leaves the list empty.
            Type type = new TypeToken<ArrayList<PlacesDevBase>>() {}.getType();
            List<PlacesDevBase> placesList = new Gson().fromJson(jsonArrayPlaces.toString(), type);

            if (placesList != null) {
                for (PlacesDevBase places : placesList) {
                    lista.add(places.createPlaces());
                }
            }

            return lista;
        }
    }

}
