package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.location.Directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A request as the client sees it (GET Cliente/Solicitacoes and others): the Solicitacao with its
 * stops, payment, rating and the texts the server works out.
 */
public class SolicitacaoCliente extends SolicitacaoClienteBase implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente";

    private List<Destino> lstDestino;
    private Pix objPix;
    private double ValorTaxaCancelamento;
    private boolean PrestadorOutraViagem;
    private String OutraViagemLat;
    private String OutraViagemLon;
    private CalculoServicoItem objCalculoServicoItem;
    private double ValorDesconto;

    public List<Destino> getLstDestino() {
        if (lstDestino == null) {
            lstDestino = new ArrayList<>();
        }
        return lstDestino;
    }

    public Pix getObjPix() {
        return objPix;
    }

    /**
     * The priced parts of the request's service, as stored when it was created.
     */
    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    public double getValorDesconto() {
        return ValorDesconto;
    }

    /**
     * The driver is still finishing another trip before coming to this origin, by way of the
     * other trip's last stop.
     */
    public boolean isPrestadorOutraViagem() {
        return PrestadorOutraViagem;
    }

    public LatLng getOutraViagemLatLng() {
        return new LatLng(Double.parseDouble(OutraViagemLat), Double.parseDouble(OutraViagemLon));
    }

    /**
     * The fee the server would charge for cancelling now, as a message; null when there is none.
     */
    public String getMsgTaxaCancelamento(Context context) {
        return ValorTaxaCancelamento > 0 ? context.getString(R.string.msg_solicitacao_taxa_cancelamento,
                context.getString(R.string.valor, context.getString(R.string.moeda), ValorTaxaCancelamento)) : null;
    }

    /**
     * The stops without the return to the origin, in order.
     */
    public List<Destino> getLstDestinoSemRetorno() {
        List<Destino> list = new ArrayList<>();
        for (Destino destino : getLstDestino()) {
            if (!destino.isDestinoRetorno()) list.add(destino);
        }
        return list;
    }

    /**
     * The id of the stop at position sequencia (from 1) without the return, or 0 when there is none.
     */
    public long getDestinoIDSemRetorno(int sequencia) {
        Destino destino = getDestinoSemRetorno(sequencia);
        return destino == null ? 0 : destino.getDestinoID();
    }

    /**
     * Whether the driver reached the stop at position sequencia (from 1); false when there is none.
     */
    public boolean isDestinoChegou(int sequencia) {
        Destino destino = getDestinoSemRetorno(sequencia);
        return destino != null && destino.isChegou();
    }

    private Destino getDestinoSemRetorno(int sequencia) {
        List<Destino> list = getLstDestinoSemRetorno();
        return sequencia >= 1 && sequencia <= list.size() ? list.get(sequencia - 1) : null;
    }

    /**
     * The stops' points in order; reached stops only when comChegou.
     */
    public List<LatLng> getListLatLngDestino(boolean comChegou) {
        List<LatLng> list = new ArrayList<>();
        for (Destino destino : getLstDestino()) {
            if (comChegou || !destino.isChegou()) list.add(destino.getLatLng());
        }
        return list;
    }

    /**
     * In trip, the route runs from the driver through the stops not yet reached, one leg each; every
     * such stop keeps the end of its leg, where its marker joins the route. Other statuses keep
     * nothing.
     */
    public void setRota(Directions directions) {
        if (!getObjSolicitacao().isViagem() || directions.getLegs() == null) return;
        int leg = 0;
        for (Destino destino : getLstDestino()) {
            if (!destino.isChegou()) {
                destino.setLatLngPolyline(leg < directions.getLegs().size() ? directions.getLegs().get(leg++) : null);
            }
        }
    }

    public static SolicitacaoCliente decodeJson(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, SolicitacaoCliente.class);
    }

    public static List<SolicitacaoCliente> decodeJsonList(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, new TypeToken<ArrayList<SolicitacaoCliente>>(){}.getType());
    }
}
