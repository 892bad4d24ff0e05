/*
 * Read-only description of a payment type, with its ID, label, active flag, icon and flags for how
 * it is settled. It is Serializable and has its own EXTRA_KEY, so it can be passed between
 * screens.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class TipoPagamento implements Serializable {

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.TipoPagamento";

    /**
     * The fields are protected and this class has no setters, so only subclasses or classes in
     * this package can assign them.
     */
    protected long TipoPagamentoID;
    protected String TipoPagamentoDesc;
    protected boolean Ativo;
    protected long PossePagamento;
    protected boolean CalcularRetorno;
    protected String ReceberColetaOuEntrega;
    protected String Icone;

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    public boolean isAtivo() {
        return Ativo;
    }

    public long getPossePagamento() {
        return PossePagamento;
    }

    public boolean isCalcularRetorno() {
        return CalcularRetorno;
    }

    public String getReceberColetaOuEntrega() {
        return ReceberColetaOuEntrega;
    }

    public String getIcone() {
        return Icone;
    }
}
