// Stand-in of com.google.android.gms.maps.model.RoundCap (Google Maps) for this machine.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
