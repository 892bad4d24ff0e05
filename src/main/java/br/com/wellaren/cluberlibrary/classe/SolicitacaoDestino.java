package br.com.wellaren.cluberlibrary.classe;

import android.location.Location;

import br.com.wellaren.cluberlibrary.location.Directions;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A ride being requested on the map: origin, stops, the route found for them and the chosen
 * service and payment. The token changes whenever the origin or the stops change, so answers
 * asked for an earlier route can be told apart.
 */
public class SolicitacaoDestino extends SolicitacaoPagamento {

    private long token = System.nanoTime();
    private long SimulacaoID;
    private Destino objOrigem;
    private List<Destino> lstDestino = new ArrayList<>();
    private Geocode newOrigemGeocode;
    private transient Directions objDirections;
    private double DistanciaEstimada;
    private double TempoEstimado;

    public long getToken() {
        return token;
    }

    public long getSimulacaoID() {
        return SimulacaoID;
    }

    public void setSimulacaoID(long simulacaoID) {
        SimulacaoID = simulacaoID;
    }

    public void setOrigem(Geocode origem) {
        objOrigem = Destino.fromGeocode(origem);
        token = System.nanoTime();
    }

    /**
     * The stops in the given order, numbered from 1.
     */
    public void setDestino(List<Geocode> destinos) {
        lstDestino = new ArrayList<>();
        for (Geocode geocode : destinos) {
            lstDestino.add(Destino.fromGeocode(geocode, lstDestino.size() + 1));
        }
        token = System.nanoTime();
    }

    /**
     * Marks the origin complete, filling its city and state from the geocode where empty.
     */
    public void completarOrigem(Geocode geocode) {
        objOrigem.completar(geocode);
    }

    public void completarDestino(Geocode geocode, int index) {
        lstDestino.get(index).completar(geocode);
    }

    public boolean isFlagOrigemCompleto() {
        return objOrigem.isFlagCompleto();
    }

    public String getOrigemEndereco() {
        return objOrigem.getDestinoEndereco();
    }

    public String getOrigemLat() {
        return objOrigem.getLat();
    }

    public String getOrigemLon() {
        return objOrigem.getLon();
    }

    public String getOrigemCEP() {
        return objOrigem.getCEP();
    }

    public String getOrigemPlaceID() {
        return objOrigem.getPlaceID();
    }

    public long getMapsApiID() {
        return objOrigem.getMapsApiID();
    }

    public String getCidadeDesc() {
        return objOrigem.getCidadeDesc();
    }

    public String getEstadoSigla() {
        return objOrigem.getEstadoSigla();
    }

    public LatLng getOrigemLatLng() {
        return objOrigem.getLatLng();
    }

    /**
     * The origin the user dragged the map to, kept apart until confirmed; null when none.
     */
    public Geocode getNewOrigemGeocode() {
        return newOrigemGeocode;
    }

    public void setNewOrigemGeocode(Geocode newOrigemGeocode) {
        this.newOrigemGeocode = newOrigemGeocode;
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public int getQuantidadeDestinos() {
        return lstDestino.size();
    }

    public List<LatLng> getListLatLngDestino() {
        List<LatLng> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            list.add(destino.getLatLng());
        }
        return list;
    }

    /**
     * Each stop's city and state, in order, for pricing by city.
     */
    public List<Map<String, String>> getListDestCidades() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            Map<String, String> cidade = new LinkedHashMap<>();
            cidade.put("CidadeDesc", destino.getCidadeDesc());
            cidade.put("EstadoSigla", destino.getEstadoSigla());
            list.add(cidade);
        }
        return list;
    }

    public String getUltimoDestinoEndereco() {
        return lstDestino.isEmpty() ? null : lstDestino.get(lstDestino.size() - 1).getDestinoEndereco();
    }

    public Directions getObjDirections() {
        return objDirections;
    }

    /**
     * The route's points, or null before a route was found.
     */
    public List<LatLng> getPolyline() {
        return objDirections == null ? null : objDirections.getPolyline();
    }

    public double getDistanciaEstimada() {
        return DistanciaEstimada;
    }

    public double getTempoEstimado() {
        return TempoEstimado;
    }

    /**
     * Keeps the route: its whole distance (km) and time (minutes), and each stop's leg.
     */
    public void setRota(Directions directions) {
        objDirections = directions;
        DistanciaEstimada = directions.getDistanceKM();
        TempoEstimado = directions.getDurationMinute();
        List<Directions.Leg> legs = directions.getLegs();
        for (int i = 0; i < lstDestino.size(); i++) {
            lstDestino.get(i).setDistanciaETempo(legs != null && i < legs.size() ? legs.get(i) : null);
        }
    }

    /**
     * True when the origin lies farther than Constantes.RAIO_TOLERANCIA_ORIGEM metres from the
     * given position. Without a position (0, 0) there is nothing to compare.
     */
    public boolean verificarToleranciaOrigem(double latitude, double longitude) {
        if (latitude == 0 && longitude == 0) return false;
        float[] distancia = new float[1];
        LatLng origem = getOrigemLatLng();
        Location.distanceBetween(origem.latitude, origem.longitude, latitude, longitude, distancia);
        return distancia[0] > Constantes.RAIO_TOLERANCIA_ORIGEM;
    }
}
