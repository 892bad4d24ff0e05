/*
 * Extends the payment-type model with an optional card and free text, and answers questions about
 * the chosen payment method. Description, icon and approval all depend on isCartao, so the card is
 * read only when the type is credit or debit card and a card object is present. In every other
 * case they fall back to the inherited type fields. newFaturado builds an invoiced payment that
 * has no card.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.Constantes;

import java.io.Serializable;

public class FormaPagamento extends TipoPagamento implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.FormaPagamento";

    private String Informacao;
    private Cartao objCartao;

    public Cartao getCartao() {
        return objCartao;
    }

    /**
     * Both conditions are required: a card type with a null objCartao counts as not a card, which
     * keeps getDescricao, getIcone and isAprovado from dereferencing null.
     */
    public boolean isCartao() {
        return (TipoPagamentoID == Constantes.Tipos.PAGAMENTO_CARTAO_CREDITO || TipoPagamentoID == Constantes.Tipos.PAGAMENTO_CARTAO_DEBITO) && objCartao != null;
    }

    public boolean isDinheiro() {
        return TipoPagamentoID == Constantes.Tipos.PAGAMENTO_DINHEIRO;
    }

    public boolean isViaApp() { return this.PossePagamento == 3; }

    public String getDescricao() {
        return isCartao() ? objCartao.getNumeroCartao() : TipoPagamentoDesc;
    }

    public String getInformacao() {
        return Informacao;
    }

    @Override
    public String getIcone() {
        return isCartao() ? objCartao.getBandeiraCartaoImg() : super.getIcone();
    }

    /**
     * Payments that are not cards are always treated as approved; only a card defers to its own
     * approval flag.
     */
    public boolean isAprovado() {
        return isCartao() ? objCartao.isAprovado() : true;
    }

    /**
     * Sets the type id, the localized description and a null card; Informacao is left null.
     */
    public static FormaPagamento newFaturado(Resources resources) {
        FormaPagamento pagamento = new FormaPagamento();

        pagamento.TipoPagamentoID = Constantes.Tipos.PAGAMENTO_FATURADO;
        pagamento.TipoPagamentoDesc = resources.getString(R.string.tipo_pagamento_faturado);
        pagamento.objCartao = null;

        return pagamento;
    }
}
