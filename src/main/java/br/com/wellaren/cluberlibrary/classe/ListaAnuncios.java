/*
 * Groups the ads for one screen id into a footer list and a screen list, which the getters return
 * as stored. A list that was never assigned reads as null.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;
import java.util.List;

public class ListaAnuncios implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.ListaAnuncios";

    private long TelaID;
    private List<Anuncio> ListaRodape;
    private List<Anuncio> ListaTela;

    public long getTelaID() {
        return TelaID;
    }

    public List<Anuncio> getListaRodape() {
        return ListaRodape;
    }

    public List<Anuncio> getListaTela() {
        return ListaTela;
    }
}
