package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.location.Geocode;

import java.io.Serializable;

/**
 * A request to have a lost object (Objeto) brought back from an earlier ride
 * (objSolicitacaoCliente) to a chosen place: a SolicitacaoVenda with the ride and the object.
 * The token changes with the place, so a price asked for an earlier place can be told apart.
 */
public class SolicitacaoObjeto extends SolicitacaoVenda implements Serializable {

    private SolicitacaoCliente objSolicitacaoCliente;
    private String Objeto;
    private long token = System.nanoTime();
    private boolean calculado;

    public SolicitacaoCliente getObjSolicitacaoCliente() {
        return objSolicitacaoCliente;
    }

    public void setObjSolicitacaoCliente(SolicitacaoCliente objSolicitacaoCliente) {
        this.objSolicitacaoCliente = objSolicitacaoCliente;
    }

    public String getObjeto() {
        return Objeto;
    }

    public void setObjeto(String objeto, String observacao) {
        Objeto = objeto;
        setObservacao(observacao);
    }

    public long getToken() {
        return token;
    }

    @Override
    public void setDestino(Geocode destinoGeocode) {
        super.setDestino(destinoGeocode);
        token = System.nanoTime();
    }

    /**
     * A null route drops the earlier price and payment until the new price arrives.
     */
    public void setRotaPagamento(CalculoServicoItem rota, String json, FormaPagamento formaPagamento) {
        calculado = rota != null;
        if (calculado) setRota(rota, json);
        setPagamento(formaPagamento);
    }

    @Override
    public CalculoServicoItem getObjCalculoServicoItem() {
        return calculado ? super.getObjCalculoServicoItem() : null;
    }

    @Override
    public String getJsonCalculoServicoItem() {
        return calculado ? super.getJsonCalculoServicoItem() : null;
    }

    @Override
    public double getValor() {
        return calculado ? super.getValor() : 0;
    }
}
