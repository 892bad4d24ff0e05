/*
 * Tracks one driver on the map. It is built from a PrestadorProximo or from raw coordinates; the
 * caller then attaches the Marker, moves the stored position with setLatLng and flags when the
 * vehicle-type pin image has been set.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A driver drawn on the map: the driver's last position, the marker and whether the marker
 * already got its vehicle-type pin.
 */
public class PrestadorMarker {

    private long prestadorId;
    private long tipoVeiculoId;
    private LatLng latLng;
    private Marker marker;
    private boolean pinBitmap;

    public PrestadorMarker(long prestadorId, long tipoVeiculoId, double latitude, double longitude) {
        this.prestadorId = prestadorId;
        this.tipoVeiculoId = tipoVeiculoId;
        this.latLng = new LatLng(latitude, longitude);
    }

    /**
     * Copies the id, the vehicle type and the coordinates into a new LatLng, so the result holds
     * no reference to the PrestadorProximo.
     */
    public static PrestadorMarker fromPrestadorProximo(PrestadorProximo prestadorProximo) {
        LatLng latLng = prestadorProximo.getLatLng();
        return new PrestadorMarker(prestadorProximo.getPrestadorID(), prestadorProximo.getTipoVeiculoID(), latLng.latitude, latLng.longitude);
    }

    public long getPrestadorId() {
        return prestadorId;
    }

    public long getTipoVeiculoId() {
        return tipoVeiculoId;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * Only the stored position changes; the Marker, if any, is not moved here.
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public boolean isPinBitmap() {
        return pinBitmap;
    }

    public void setPinBitmap(boolean pinBitmap) {
        this.pinBitmap = pinBitmap;
    }
}
