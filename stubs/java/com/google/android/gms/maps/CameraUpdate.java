// Stand-in of com.google.android.gms.maps.CameraUpdate (Google Maps) for this machine: computes the next camera
// position from the map (its current camera and its view's size).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
