/*
 * Models one stop of a request: its address, coordinates kept as strings, contact data, cargo
 * totals and the estimated distance and time to reach it. Instances come from Gson decoding, from
 * the constructors, or from a Geocode through the fromGeocode chain, which ends in the
 * ten-argument constructor. Later calls enrich the object in place: completar fills city and
 * state, setDistanciaETempo records leg estimates and the leg's end point, and setMercadoriaPesos
 * copies cargo totals from another Destino.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.location.Directions;
import br.com.wellaren.cluberlibrary.location.Geocode;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

public class Destino implements Serializable {

    /**
     * Capitalized names match the JSON keys Gson reads, including when a DestinoCompleto inside
     * DestinoMercadoria is decoded; protected so subclasses can read them directly.
     */
    protected long DestinoID;
    protected String DestinoEndereco;
    protected String CidadeDesc;
    protected String EstadoSigla;
    protected String CEP;
    protected String Lat;
    protected String Lon;
    protected double DistanciaEstimada;
    protected double TempoEstimado;
    protected String PlaceID;
    protected long MapsApiID;
    protected boolean Chegou;
    protected int Sequencia;
    protected String Observacao;
    protected String NomeContato;
    protected String EmailContato;
    protected String CelularContato;
    protected long SolicitacaoID;
    protected Date DataHoraChegada;
    protected double PesoTotal;
    protected double ValorTotal;
    protected boolean DestinoRetorno;
    protected double PesoCubado;
    protected double PesoTaxado;
    protected int QuantidadeTotal;
    protected long StatusDestinoID;
    protected boolean CobrarEntrega;
    protected Regiao objRegiao;

    /**
     * Client-side state set by completar and setLatLngPolyline; the end point is held as two
     * doubles, with 0,0 meaning no point.
     */
    private boolean flagCompleto;
    private double latPolyline;
    private double lngPolyline;

    public Destino() {
    }

    /**
     * Delegates to the next constructor with DestinoID 0; contact fields stay null.
     */
    public Destino(String destinoEndereco, String cep, String lat, String lon, String placeID, long mapsApiID, int sequencia, String cidadeDesc, String estadoSigla) {
        this(0, destinoEndereco, cep, lat, lon, placeID, mapsApiID, sequencia, cidadeDesc, estadoSigla);
    }

    public Destino(long destinoID, String destinoEndereco, String cep, String lat, String lon, String placeID, long mapsApiID, int sequencia, String cidadeDesc, String estadoSigla) {
        this.DestinoID = destinoID;
        this.DestinoEndereco = destinoEndereco;
        this.CidadeDesc = cidadeDesc;
        this.EstadoSigla = estadoSigla;
        this.CEP = cep;
        this.Lat = lat;
        this.Lon = lon;
        this.PlaceID = placeID;
        this.MapsApiID = mapsApiID;
        this.Sequencia = sequencia;
        this.flagCompleto = false;
    }

    /**
     * Same as the ten-argument constructor plus the four contact fields; the two constructors
     * assign fields separately, so a new field must be added to both.
     */
    public Destino(long destinoID, String destinoEndereco, String cep, String lat, String lon, String placeID, long mapsApiID, int sequencia, String cidadeDesc, String estadoSigla, String observacao, String nomeContato, String emailContato, String celularContato) {
        this.DestinoID = destinoID;
        this.DestinoEndereco = destinoEndereco;
        this.CidadeDesc = cidadeDesc;
        this.EstadoSigla = estadoSigla;
        this.CEP = cep;
        this.Lat = lat;
        this.Lon = lon;
        this.PlaceID = placeID;
        this.MapsApiID = mapsApiID;
        this.Sequencia = sequencia;
        this.Observacao = observacao;
        this.NomeContato = nomeContato;
        this.EmailContato = emailContato;
        this.CelularContato = celularContato;
        this.flagCompleto = false;
    }

    // -- Getters
    public long getDestinoID() {
        return DestinoID;
    }

    public String getDestinoEndereco() {
        return DestinoEndereco;
    }

    public String getCEP() {
        return CEP;
    }

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }

    public String getPlaceID() {
        return PlaceID;
    }

    public long getMapsApiID() {
        return MapsApiID;
    }

    public String getObservacao() {
        return Observacao;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public int getSequencia() {
        return Sequencia;
    }

    public boolean isChegou() {
        return Chegou;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public String getEstadoSigla() {
        return EstadoSigla;
    }

    public double getDistanciaEstimada() {
        return DistanciaEstimada;
    }

    public double getTempoEstimado() {
        return TempoEstimado;
    }

    public boolean isFlagCompleto() {
        return flagCompleto;
    }

    public String getNomeContato() {
        return NomeContato;
    }

    public String getEmailContato() {
        return EmailContato;
    }

    public String getCelularContato() {
        return CelularContato;
    }

    public Date getDataHoraChegada() {
        return DataHoraChegada;
    }

    public double getPesoTotal() {
        return PesoTotal;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public double getPesoCubado() {
        return PesoCubado;
    }

    public double getPesoTaxado() {
        return PesoTaxado;
    }

    public int getQuantidadeTotal() {
        return QuantidadeTotal;
    }

    public long getStatusDestinoID() {
        return StatusDestinoID;
    }

    public boolean getCobrarEntrega() {
        return CobrarEntrega;
    }

    public boolean isDestinoRetorno() {
        return DestinoRetorno;
    }

    public Regiao getObjRegiao() {
        return objRegiao;
    }

    /**
     * Returns null when both coordinates are 0, the cleared state set by setLatLngPolyline; an end
     * point at exactly 0,0 is therefore also reported as null. Each call builds a new LatLng.
     */
    public LatLng getLatLngPolyline() {
        return ((latPolyline == 0) && (lngPolyline == 0)) ? null : new LatLng(latPolyline, lngPolyline);
    }

    // -- Setters
    public void setDestinoID(long destinoID) {
        this.DestinoID = destinoID;
    }

    public void setSolicitacaoID(long solicitacaoID) {
        this.SolicitacaoID = solicitacaoID;
    }

    public void setCobrarEntrega(boolean cobrarEntrega) {
        this.CobrarEntrega = cobrarEntrega;
    }

    public void setObjRegiao(Regiao objRegiao) {
        this.objRegiao = objRegiao;
    }

    /**
     * Lists only identity and location fields; contact, cargo and estimate fields are left out.
     */
    @Override
    public String toString() {
        return "Destino{" +
                "DestinoID=" + DestinoID +
                ", DestinoEndereco='" + DestinoEndereco + '\'' +
                ", CEP='" + CEP + '\'' +
                ", Lat='" + Lat + '\'' +
                ", Lon='" + Lon + '\'' +
                ", PlaceID='" + PlaceID + '\'' +
                ", MapsApiID=" + MapsApiID +
                ", SolicitacaoID=" + SolicitacaoID +
                ", Sequencia=" + Sequencia +
                '}';
    }

    /**
     * Defaults sequencia to 0; the three overloads chain down to the one taking destinoID, which
     * also defaults to 0.
     */
    public static Destino fromGeocode(Geocode geocode) {
        return fromGeocode(geocode, 0);
    }

    public static Destino fromGeocode(Geocode geocode, int sequencia) {
        return fromGeocode(geocode, 0, sequencia);
    }

    /**
     * Converts latitude and longitude with String.valueOf, so a double of -23.5 becomes "-23.5",
     * which getLatLng parses back. A null geocode throws NullPointerException.
     */
    public static Destino fromGeocode(Geocode geocode, long destinoID, int sequencia) {
        return new Destino(destinoID, geocode.getAddressDescription(), geocode.getPostalCode(), String.valueOf(geocode.getLatitude()), String.valueOf(geocode.getLongitude()), geocode.getPlaceId(), geocode.getMapsApiId(), sequencia, geocode.getCity(), geocode.getState());
    }

    /**
     * Parses the stored strings on each call; a null Lat or Lon throws NullPointerException and
     * non-numeric text throws NumberFormatException, so call it only once both hold numbers.
     */
    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lon));
    }

    /**
     * Marks the stop complete even when objGeocode is null. City and state are filled only where
     * empty or null and are never overwritten, so a Destino whose CidadeDesc is already set keeps
     * it even if the geocode differs.
     */
    public void completar(Geocode objGeocode) {
        flagCompleto = true;
        if (objGeocode != null) {
            if (TextUtils.isEmpty(CidadeDesc)) {
                CidadeDesc = objGeocode.getCity();
            }
            if (TextUtils.isEmpty(EstadoSigla)) {
                EstadoSigla = objGeocode.getState();
            }
        }
    }

    /**
     * A null leg resets distance and time to 0 and clears the polyline point; otherwise distance
     * comes from getDistanceKM and time from getDurationMinute, giving kilometres and minutes.
     */
    public void setDistanciaETempo(Directions.Leg objLeg) {
        if (objLeg == null) {
            DistanciaEstimada = 0;
            TempoEstimado = 0;
        } else {
            DistanciaEstimada = objLeg.getDistanceKM();
            TempoEstimado = objLeg.getDurationMinute();
        }
        setLatLngPolyline(objLeg);
    }

    /**
     * Sets the estimates directly and clears the polyline point, since no leg supplies an end
     * position.
     */
    public void setDistanciaETempo(double distanciaEstimada, double tempoEstimado) {
        this.DistanciaEstimada = distanciaEstimada;
        this.TempoEstimado = tempoEstimado;
        setLatLngPolyline(null);
    }

    public void setDadosComplementares(String observacao, String nomeContato, String celularContato, String emailContato) {
        this.Observacao = observacao;
        this.NomeContato = nomeContato;
        this.CelularContato = celularContato;
        this.EmailContato = emailContato;
    }

    /**
     * Copies five cargo totals from the Destino nested in objMercadoriaPesos; a null argument or a
     * null nested Destino throws NullPointerException. Other fields of this object are untouched.
     */
    public void setMercadoriaPesos(MercadoriaPesos objMercadoriaPesos) {
        Destino o = objMercadoriaPesos.getObjDestino();
        this.PesoTotal = o.getPesoTotal();
        this.ValorTotal = o.getValorTotal();
        this.PesoCubado = o.getPesoCubado();
        this.PesoTaxado = o.getPesoTaxado();
        this.QuantidadeTotal = o.getQuantidadeTotal();
    }

    /**
     * When the leg or its end LatLng is null both doubles become 0, which getLatLngPolyline reads
     * as no point.
     */
    public void setLatLngPolyline(Directions.Leg objLeg) {
        LatLng latLng = (objLeg == null) ? null : objLeg.getEndLatLng();
        if (latLng == null) {
            this.latPolyline = 0;
            this.lngPolyline = 0;
        } else {
            this.latPolyline = latLng.latitude;
            this.lngPolyline = latLng.longitude;
        }
    }

    // - share
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Destino";
    public static final String EXTRA_DESTINO_ID = "EXTRA_DESTINO_ID";

}
