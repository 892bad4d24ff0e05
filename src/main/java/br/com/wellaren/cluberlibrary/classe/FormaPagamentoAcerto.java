/*
 * Settlement-payment counterpart of FormaPagamento. It adds an optional card to the settlement
 * payment type and sends description, icon and approval through isCartao, falling back to the
 * inherited type fields when no card applies.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.Constantes;

import java.io.Serializable;

public class FormaPagamentoAcerto extends TipoPagamentoAcerto implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto";

    private Cartao objCartao;

    public Cartao getCartao() {
        return objCartao;
    }

    /**
     * Only the credit-card settlement type counts, and only when objCartao is non-null, so
     * isAprovado returns true for every other case.
     */
    public boolean isCartao() {
        return TipoPagamentoAcertoID == Constantes.Tipos.PAGAMENTO_ACERTO_CARTAO_CREDITO && objCartao != null;
    }

    public String getDescricao() {
        return isCartao() ? objCartao.getNumeroCartao() : TipoPagamentoAcertoDesc;
    }

    @Override
    public String getIcone() {
        return isCartao() ? objCartao.getBandeiraCartaoImg() : super.getIcone();
    }

    public boolean isAprovado() {
        return isCartao() ? objCartao.isAprovado() : true;
    }
}
