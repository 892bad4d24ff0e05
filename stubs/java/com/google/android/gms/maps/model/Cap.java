// Stand-in of com.google.android.gms.maps.model.Cap (Google Maps) for this machine: a polyline's line end.
package com.google.android.gms.maps.model;

public class Cap {
    Cap() {
    }
}
