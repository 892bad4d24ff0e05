// Stand-in of com.google.android.gms.maps.CameraUpdateFactory (Google Maps) for this machine. newLatLngBounds
// centres the bounds and picks the largest Web Mercator zoom (256 dp world tile at zoom 0) at which they fit
// in the map's view less the padding (a 256 dp square when the view has no size yet), at most 21.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            float density = map.view.getResources().getDisplayMetrics().density;
            double w = map.view.getWidth() > 0 ? map.view.getWidth() / density : 256;
            double h = map.view.getHeight() > 0 ? map.view.getHeight() / density : 256;
            w -= 2 * padding / density;
            h -= 2 * padding / density;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) lngSpan += 360;
            double y1 = mercator(bounds.southwest.latitude), y2 = mercator(bounds.northeast.latitude);
            double zoom = Math.min(zoom(w, lngSpan / 360), zoom(h, (y2 - y1) / (2 * Math.PI)));
            double lng = bounds.southwest.longitude + lngSpan / 2;
            LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((y1 + y2) / 2))), lng > 180 ? lng - 360 : lng);
            return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
        });
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double zoom(double sizeDp, double fraction) {
        return fraction <= 0 ? MAX_ZOOM : Math.log(sizeDp / 256 / fraction) / Math.log(2);
    }
}
