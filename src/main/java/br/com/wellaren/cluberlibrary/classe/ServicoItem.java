package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A service on offer (ride, delivery, sale...). CalculoServicoItem adds the priced values. Two
 * items are equal when they have the same ServicoItemID.
 */
public class ServicoItem implements Serializable {

    protected long ServicoItemID;
    protected String ServicoNome;
    protected String EmpresaNome;
    protected String Icone;
    protected String Mensagem;
    protected boolean ExibeMensagemPopUp;
    protected long TipoClienteID;
    protected double ValorMinimo;
    protected double TaxaFixa;
    protected boolean Disponivel;
    protected boolean PrecoPreCalculado;

    public long getServicoItemID() {
        return ServicoItemID;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getEmpresaNome() {
        return EmpresaNome;
    }

    public String getIcone() {
        return Icone;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public boolean isExibeMensagemPopUp() {
        return ExibeMensagemPopUp;
    }

    /**
     * TipoClienteID 2 is an invoiced (faturado) client, who picks no payment method.
     */
    public long getTipoClienteID() {
        return TipoClienteID;
    }

    public double getValorMinimo() {
        return ValorMinimo;
    }

    public boolean isDisponivel() {
        return Disponivel;
    }

    /**
     * A pre-calculated price does not depend on the origin, so moving the origin keeps it.
     */
    public boolean isPrecoPreCalculado() {
        return PrecoPreCalculado;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServicoItem && ((ServicoItem) o).ServicoItemID == ServicoItemID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(ServicoItemID);
    }
}
