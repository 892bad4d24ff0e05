/*
 * Pairs a goods item with its destination so both move together as one Serializable object; either
 * reference reads as null if it was never assigned.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class MercadoriaPesos implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.MercadoriaPesos";

    private MercadoriaCategoria objMercadoria;
    private Destino objDestino;

    public MercadoriaCategoria getObjMercadoria() {
        return objMercadoria;
    }

    public Destino getObjDestino() {
        return objDestino;
    }
}
