/*
 * Carries one rating of a request by a client, with a score and a comment, as a serializable value
 * exposed through getters only. toString renders all five fields on a single line.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class Avaliacao implements Serializable {
    /**
     * Derived from the class's canonical name, so the key changes with the package or the class
     * name.
     */
    public static String EXTRA_KEY = Avaliacao.class.getCanonicalName();

    private long AvaliacaoID,
            SolicitacaoID,
            ClienteID;
    /**
     * No range is enforced here; the score is whatever value the object was filled with.
     */
    private int Nota;
    private String Comentario;

    public long getAvaliacaoID() {
        return AvaliacaoID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public int getNota() {
        return Nota;
    }

    public String getComentario() {
        return Comentario;
    }

    @Override
    public String toString() {
        return "Avaliacao{" +
                "AvaliacaoID=" + AvaliacaoID +
                ", SolicitacaoID=" + SolicitacaoID +
                ", ClienteID=" + ClienteID +
                ", Nota=" + Nota +
                ", Comentario='" + Comentario + '\'' +
                '}';
    }
}
