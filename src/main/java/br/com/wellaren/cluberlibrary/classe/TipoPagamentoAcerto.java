package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * Settlement (acerto) payment type, the counterpart of TipoPagamento for balance top-ups.
 */
public class TipoPagamentoAcerto implements Serializable {

    protected long TipoPagamentoAcertoID;
    protected String TipoPagamentoAcertoDesc;
    protected boolean Ativo;
    protected String Icone;

    public long getTipoPagamentoAcertoID() {
        return TipoPagamentoAcertoID;
    }

    public boolean isAtivo() {
        return Ativo;
    }

    public String getIcone() {
        return Icone;
    }
}
