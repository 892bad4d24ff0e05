/*
 * Copies Maps LatLng coordinates into the Latitude/Longitude pair the server reads, either one
 * point at a time or a whole list in its original order.
 */
package br.com.wellaren.cluberlibrary.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A point as the app server reads it (ConfigMapsApi/Directions, LatLngDestino).
 */
public class AppLatLng {

    private double Latitude;
    private double Longitude;

    public AppLatLng(LatLng latLng) {
        this.Latitude = latLng.latitude;
        this.Longitude = latLng.longitude;
    }

    public static List<AppLatLng> listByLatLngs(List<LatLng> latLngs) {
        // The list is sized to the input up front. An empty input gives an empty list.
        List<AppLatLng> list = new ArrayList<>(latLngs.size());
        for (LatLng latLng : latLngs) {
            list.add(new AppLatLng(latLng));
        }
        return list;
    }
}
