/*
 * Describes a credit top-up option: the credit granted, a discount that is either a fixed amount
 * or a percentage, and a message. It derives the amount to pay and the discount shown as a
 * percentage.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;

/**
 * Adicionar Credito do app
 */
public class ValorRecarga {

    private long ValorRecargaID;
    private double ValorCredito;
    private double Desconto;
    private long TipoDesconto;
    private String Mensagem;
    private long TipoPagamentoAcertoID;

    public long getValorRecargaID() {
        return ValorRecargaID;
    }

    public double getValorCredito() {
        return ValorCredito;
    }

    public double getDesconto() {
        return Desconto;
    }

    public long getTipoDesconto() {
        return TipoDesconto;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public long getTipoPagamentoAcertoID() {
        return TipoPagamentoAcertoID;
    }

    public double getValorPagar() {
        // Example: credit 50 with a 10 percent discount gives 50 - (0.5 * 10) = 45. A fixed
        // discount of 60 on the same credit gives -10, which is clamped to 0.
        double valorPagar = ValorCredito-(TipoDesconto == Constantes.Tipos.DESCONTO_VALOR_FIXO ? Desconto : ((ValorCredito/100) * Desconto));
        return valorPagar < 0 ? 0 : valorPagar ;
    }

    public String getDescontoPorcentagemText() {
        // A fixed discount is converted into a share of the credit. For example, 5 off 50 gives (5
        // * 100) / 50 = 10.
        double descontoPorcentagem = TipoDesconto == Constantes.Tipos.DESCONTO_PORCENTAGEM ? Desconto : ((Desconto * 100) / ValorCredito);
        return AppUtil.formatDecimal(descontoPorcentagem, 0, 2);
    }
}
