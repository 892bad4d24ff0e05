package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.LatLng;

/**
 * The last GPS position sent by a driver (GET GeoLocalizacao/LocalizacaoPrestador).
 */
public class GeoLocalizacao {

    private double Latitude;
    private double Longitude;

    public LatLng getLatLng() {
        return new LatLng(Latitude, Longitude);
    }
}
