// Stand-in of com.google.android.gms.maps.model.PatternItem (Google Maps) for this machine: one piece of a
// polyline's stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
