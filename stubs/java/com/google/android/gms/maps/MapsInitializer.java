// Stand-in of com.google.android.gms.maps.MapsInitializer (Google Maps) for this machine: nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
