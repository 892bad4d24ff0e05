// Stand-in of com.google.android.gms.maps.model.Gap (Google Maps) for this machine.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
