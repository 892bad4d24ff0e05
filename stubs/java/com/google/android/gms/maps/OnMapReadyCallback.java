// Stand-in of com.google.android.gms.maps.OnMapReadyCallback (Google Maps) for this machine.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
