/*
 * Extends ServicoItem with the price breakdown of one service item and derives totals from it. The
 * total adds three parts: Valor, a payment return amount that counts only after a FormaPagamento
 * reporting isCalcularRetorno has been set, and SaldoPendente. The subtotal removes the
 * dynamic-table factor by dividing Valor by it.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")
public class CalculoServicoItem extends ServicoItem implements Serializable {
    public static String EXTRA_KEY = CalculoServicoItem.class.getCanonicalName();

    private double Valor,
            ValorDistancia,
            ValorTempo,
            ValorRetiradaPassageiro,
            SaldoPendente,
            ValorTaxaPorcentagem,
            ValorParadaAdicional,

    ValorFixoFaixaPrecoCidade,
            FatorValorFixoFaixaPrecoCidade,
            ValorAdicionalFaixaPrecoCidade,
            FatorValorAdicionalFaixaPrecoCidade,

    FatorTabelaDinamica,

    ValorRetornoPagamento,
            ValorRetornoPrestador;

    private String MensagemAgendamento;
    private Date DataAgendamento;

    /**
     * Null until setObjFormaPagamento is called; until then the payment return contributes 0 to
     * every total.
     */
    private FormaPagamento objFormaPagamento;

    public double getValor() {
        return Valor;
    }

    public double getValorDistancia() {
        return ValorDistancia;
    }

    public double getValorTempo() {
        return ValorTempo;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public double getSaldoPendente() {
        return SaldoPendente;
    }

    public double getValorTaxaPorcentagem() {
        return ValorTaxaPorcentagem;
    }

    public double getValorParadaAdicional() {
        return ValorParadaAdicional;
    }

    public double getValorFixoFaixaPrecoCidade() {
        return ValorFixoFaixaPrecoCidade;
    }

    public double getValorAdicionalFaixaPrecoCidade() {
        return ValorAdicionalFaixaPrecoCidade;
    }

    public double getValorRetornoPrestador() {
        return ValorRetornoPrestador;
    }

    public double getFatorValorFixoFaixaPrecoCidade() {
        return FatorValorFixoFaixaPrecoCidade;
    }

    public double getFatorValorAdicionalFaixaPrecoCidade() {
        return FatorValorAdicionalFaixaPrecoCidade;
    }

    public double getFatorTabelaDinamica() {
        return FatorTabelaDinamica;
    }

    public String getMensagemAgendamento() {
        return MensagemAgendamento;
    }

    public Date getDataAgendamento() {
        return DataAgendamento;
    }

    public double getValorTotal() {
        // Example: Valor 20, ValorRetornoPagamento 3 with a payment form that calculates the
        // return, and SaldoPendente 5 give 28; with no payment form set, the result is 25.
        return getValorAux() + SaldoPendente;
    }

    public double getValorAux() {
        return Valor + getValorRetornoPagamentoAux();
    }

    public double getCustoFixo() {
        // TaxaFixa is not declared here, so it comes from ServicoItem.
        return TaxaFixa + ValorTaxaPorcentagem;
    }

    public double getValorTotalFaixaPrecoCidade() {
        // Adds the fixed and additional city-range amounts without applying their Fator fields.
        return ValorFixoFaixaPrecoCidade + ValorAdicionalFaixaPrecoCidade;
    }

    public double getFatorTabelaDinamicaAux() {
        // A factor of zero or less counts as 1, so getValorSubtotal never divides by zero.
        return FatorTabelaDinamica > 0 ? FatorTabelaDinamica : 1;
    }

    public double getValorSubtotal() {
        // Example: Valor 30 with factor 1.5 gives 20; with factor 0 the divisor is 1 and the
        // result stays 30.
        return Valor / getFatorTabelaDinamicaAux();
    }

    public double getValorRetornoPagamentoAux() {
        return objFormaPagamento != null && objFormaPagamento.isCalcularRetorno() ? ValorRetornoPagamento : 0;
    }

    public void setObjFormaPagamento(FormaPagamento formaPagamentoAux) {
        this.objFormaPagamento = formaPagamentoAux;
    }
}
