package br.com.wellaren.cluberlibrary.location;

import android.location.Geocoder;

import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * One geocode lookup for GeocodeRequest: by coordinates, by text, or from a place or geocode
 * already known. A search that already holds its geocode asks nobody.
 */
public class GeocodeSearch {

    private LatLng latLng;
    private String location;
    private Geocode geocode;
    private int mapsApiId;

    private GeocodeSearch(LatLng latLng, String location, Geocode geocode, int mapsApiId) {
        this.latLng = latLng;
        this.location = location;
        this.geocode = geocode;
        this.mapsApiId = mapsApiId;
    }

    public static GeocodeSearch withLatLng(LatLng latLng) {
        return withLatLng(latLng, 0);
    }

    /**
     * mapsApiId 4 asks for the native Geocoder whatever the caller's flag.
     */
    public static GeocodeSearch withLatLng(LatLng latLng, int mapsApiId) {
        return new GeocodeSearch(latLng, null, null, mapsApiId);
    }

    public static GeocodeSearch withLocation(String location) {
        return new GeocodeSearch(null, location, null, 0);
    }

    /**
     * The place's text becomes the description of the result; its coordinates, when it has any,
     * are what is looked up.
     */
    public static GeocodeSearch withPlaces(Places places) {
        return new GeocodeSearch(places.getLatLng(), places.getCompleteText(), places.getGeocode(), places.getMapsApiId());
    }

    public static GeocodeSearch withGeocode(Geocode geocode) {
        return new GeocodeSearch(null, geocode.getAddressDescription(), geocode, geocode.getMapsApiId());
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getLocation() {
        return location;
    }

    public Geocode getGeocode() {
        return geocode;
    }

    /**
     * True when the native Geocoder answers this search: asked by the caller (GEOCODE_MAPA_NATIVO)
     * or by the search, never for a search that already holds its geocode.
     */
    public boolean getMapsApiNativoCorrect(boolean flagNativo) {
        return geocode == null && (flagNativo || mapsApiId == Constantes.Tipos.MAPS_API_NATIVO) && Geocoder.isPresent();
    }

    /**
     * Parameters of ConfigMapsApi/Geocode: the coordinates (Lat, Lng) or else the text (Param);
     * null when the search already holds its geocode.
     */
    public Map<String, String> getGeocodeParamsDevBase() {
        if (geocode != null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (latLng != null) {
            params.put("Lat", String.valueOf(latLng.latitude));
            params.put("Lng", String.valueOf(latLng.longitude));
        } else {
            params.put("Param", location);
        }
        return params;
    }
}
