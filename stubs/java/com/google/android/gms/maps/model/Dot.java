// Stand-in of com.google.android.gms.maps.model.Dot (Google Maps) for this machine.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
