package br.com.wellaren.cluberlibrary.classe;

/**
 * A request still waiting for the client's rating (GET Cliente/ObjAvaliacoesPendentes).
 */
public class SolicitacaoIDs {

    private long SolicitacaoID;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }
}
