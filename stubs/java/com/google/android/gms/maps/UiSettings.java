// Stand-in of com.google.android.gms.maps.UiSettings (Google Maps) for this machine: keeps the settings.
package com.google.android.gms.maps;

/**
 * Values are only stored; unlike Google Maps, no map control appears or changes.
 */
public final class UiSettings {
    private boolean myLocationButton = true, rotateGestures = true, mapToolbar = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }
}
