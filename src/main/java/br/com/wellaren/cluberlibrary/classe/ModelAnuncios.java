/*
 * Bundles five ListaAnuncios sets: main, rating, trip finish, payment method and requesting. Each
 * getter returns its set as stored, and each ListaAnuncios in turn splits its ads into a footer
 * list and a screen list.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class ModelAnuncios implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.ModelAnuncios";

    private ListaAnuncios AnunciosPrincipal;
    private ListaAnuncios AnunciosAvaliacao;
    private ListaAnuncios AnunciosFinalizarViagem;
    private ListaAnuncios AnunciosFormaPagamento;
    private ListaAnuncios AnunciosSolicitando;

    public ListaAnuncios getAnunciosPrincipal() {
        return AnunciosPrincipal;
    }

    public ListaAnuncios getAnunciosAvaliacao() {
        return AnunciosAvaliacao;
    }

    public ListaAnuncios getAnunciosFinalizarViagem() {
        return AnunciosFinalizarViagem;
    }

    public ListaAnuncios getAnunciosFormaPagamento() {
        return AnunciosFormaPagamento;
    }

    public ListaAnuncios getAnunciosSolicitando() {
        return AnunciosSolicitando;
    }
}
