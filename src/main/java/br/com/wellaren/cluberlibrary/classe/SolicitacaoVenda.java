/*
 * Holds a sale request that callers fill in step by step: a destination, a priced route, a payment
 * choice and a note. It is Serializable and has its own EXTRA_KEY, so it can be passed whole
 * between screens. setDestino turns a Geocode into a Destino, setRota keeps the route with its
 * JSON and copies its price, and setPagamento reduces a payment form to two IDs.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.location.Geocode;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class SolicitacaoVenda implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.SolicitacaoVenda";

    private Destino objDestino;
    private String Observacao;
    private CalculoServicoItem objCalculoServicoItem;
    private String jsonCalculoServicoItem;
    private double Valor;
    private long TipoPagamentoID;
    private long CartaoID;

    public Destino getObjDestino() {
        return objDestino;
    }

    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    public String getJsonCalculoServicoItem() {
        return jsonCalculoServicoItem;
    }

    public double getValor() {
        return Valor;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public long getCartaoID() {
        return CartaoID;
    }

    public String getObservacao() {
        return Observacao;
    }

    public void setObjDestino(Destino objDestino) {
        this.objDestino = objDestino;
    }

    public void setObservacao(String observacao) {
        Observacao = observacao;
    }

    public void setDestino(Geocode destinoGeocode) {
        this.objDestino = Destino.fromGeocode(destinoGeocode, 1);
    }

    /**
     * rota must be non-null, because its value is read at once. Valor is a copy taken at this
     * call, so it keeps that price until setRota is called again.
     */
    public void setRota(CalculoServicoItem rota, String json) {
        this.objCalculoServicoItem = rota;
        this.jsonCalculoServicoItem = json;
        this.Valor = this.objCalculoServicoItem.getValor();
    }

    public void setPagamento(FormaPagamento formaPagamento) {
        if (formaPagamento != null) {
            TipoPagamentoID = formaPagamento.getTipoPagamentoID();
            // A payment form without a card stores CartaoID 0.
            CartaoID = formaPagamento.getCartao() != null ? formaPagamento.getCartao().getCartaoID() : 0;
        } else {
            // A null payment form resets both IDs to 0, the same values an unset request holds.
            TipoPagamentoID = 0;
            CartaoID = 0;
        }
    }

    public LatLng getLatLngDestino() {
        // Throws NullPointerException if neither setDestino nor setObjDestino has run.
        return objDestino.getLatLng();
    }
}
