/*
 * Represents a city with its state, postal code and region, built through the five-argument
 * constructor. It implements Listable by exposing CidadeID as the id and CidadeDesc as the label,
 * so the same object can feed generic list code.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Cidade implements Listable, Serializable {
    public static String EXTRA_KEY = Cidade.class.getCanonicalName();

    private long CidadeID;
    private String CidadeDesc;
    private long EstadoID;
    /**
     * Kept as text, so leading zeros of the postal code are preserved.
     */
    private String CEP;
    private long RegiaoID;

    public Cidade(long cidadeID, String cidadeDesc, long estadoID, String cep, long regiaoID) {
        CidadeID = cidadeID;
        CidadeDesc = cidadeDesc;
        EstadoID = estadoID;
        CEP = cep;
        RegiaoID = regiaoID;
    }

    public long getCidadeID() {
        return CidadeID;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public long getEstadoID() {
        return EstadoID;
    }

    public String getCEP() {
        return CEP;
    }

    public long getRegiaoID() {
        return RegiaoID;
    }

    @Override
    public String toString() {
        return "Cidade{" +
                "CidadeID=" + CidadeID +
                ", CidadeDesc='" + CidadeDesc + '\'' +
                ", EstadoID=" + EstadoID +
                ", CEP='" + CEP + '\'' +
                ", RegiaoID=" + RegiaoID +
                '}';
    }

    /**
     * getId and getLabel return the same values as getCidadeID and getCidadeDesc.
     */
    @Override
    public long getId() {
        return CidadeID;
    }

    @Override
    public String getLabel() {
        return CidadeDesc;
    }
}
