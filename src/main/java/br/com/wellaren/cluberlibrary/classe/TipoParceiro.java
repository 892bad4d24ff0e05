/*
 * Partner type made of an ID and a description, usable wherever a Listable is expected or passed
 * as a serialized extra under EXTRA_KEY.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

import java.io.Serializable;

public class TipoParceiro implements Listable, Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.TipoParceiro";

    private long TipoParceiroID;
    private String TipoParceiroDesc;

    public long getTipoParceiroID() {
        return TipoParceiroID;
    }

    public String getTipoParceiroDesc() {
        return TipoParceiroDesc;
    }

    @Override
    public String toString() {
        return "TipoParceiro{" +
                "TipoParceiroID=" + TipoParceiroID +
                ", TipoParceiroDesc='" + TipoParceiroDesc + '\'' +
                '}';
    }

    /**
     * Listable's getId and getLabel map straight to the ID and the description, so generic list
     * code shows TipoParceiroDesc.
     */
    @Override
    public long getId() {
        return TipoParceiroID;
    }

    @Override
    public String getLabel() {
        return TipoParceiroDesc;
    }
}
