/*
 * Describes a provider together with their vehicle: id, name, photo, rating, vehicle type, plate,
 * make, model, color and position. The coordinates are kept as strings and turned into a map
 * LatLng only on demand. Two helpers build display text for the vehicle.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class PrestadorVeiculo implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo";
    /**
     * A separate key that holds only a provider id, unlike EXTRA_KEY, which names the whole class.
     */
    public static String EXTRA_PRESTADOR_ID = "EXTRA_PRESTADOR_ID";

    private long PrestadorID;
    private String PrestadorNome;
    private String Foto;
    private double Nota;
    private long TipoVeiculoID;
    private String Placa;
    private String Marca;
    private String Modelo;
    private String Cor;
    /**
     * Coordinates are stored as text; getLatLng parses them again on each call.
     */
    private String Latitude;
    private String Longitude;

    public long getPrestadorID() {
        return PrestadorID;
    }

    public String getPrestadorNome() {
        return PrestadorNome;
    }

    public String getFoto() {
        return Foto;
    }

    public double getNota() {
        return Nota;
    }

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public String getPlaca() {
        return Placa;
    }

    public String getMarca() {
        return Marca;
    }

    public String getModelo() {
        return Modelo;
    }

    public String getCor() {
        return Cor;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    /**
     * Nota and Marca are not printed, so two instances that differ only in those fields give the
     * same text.
     */
    @Override
    public String toString() {
        return "PrestadorVeiculo{" +
                "PrestadorID=" + PrestadorID +
                ", PrestadorNome='" + PrestadorNome + '\'' +
                ", Foto='" + Foto + '\'' +
                ", TipoVeiculoID=" + TipoVeiculoID +
                ", Placa='" + Placa + '\'' +
                ", Modelo='" + Modelo + '\'' +
                ", Cor='" + Cor + '\'' +
                ", Latitude='" + Latitude + '\'' +
                ", Longitude='" + Longitude + '\'' +
                '}';
    }

    /**
     * Parses both strings with Double.parseDouble, so a null coordinate throws
     * NullPointerException and a non-numeric one throws NumberFormatException. For example,
     * "-23.5" and "-46.6" give LatLng(-23.5, -46.6).
     */
    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(Latitude),Double.parseDouble(Longitude));
    }

    /**
     * For example, make "M", model "X" and color "Blue" give "M X - Blue"; a null part appears as
     * the text null.
     */
    public String getVeiculoDesc() {
        return Marca + " " + Modelo + " - " + Cor;
    }

    /**
     * Plate first, then model: plate "ABC1234" and model "X" give "ABC1234 - X".
     */
    public String getVeiculoEntregaDesc() {
        return Placa + " - " + Modelo;
    }
}
