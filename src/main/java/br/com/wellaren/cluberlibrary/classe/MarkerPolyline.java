package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * A destination's marker on the map and the dotted line that joins it to the route.
 */
public class MarkerPolyline {

    private Marker marker;
    private Polyline polyline;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }
}
