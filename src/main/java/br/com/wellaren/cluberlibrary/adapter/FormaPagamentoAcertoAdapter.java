/*
 * FormaPagamentoAdapter for settlement forms, where only the binding of a form changes and
 * everything else is inherited.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;

import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Settlement (top-up) forms, shown and clicked like FormaPagamentoAdapter's rows.
 */
public class FormaPagamentoAcertoAdapter extends FormaPagamentoAdapter {

    public FormaPagamentoAcertoAdapter(Context c, List<FormaPagamentoAcerto> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    protected void bindForma(ViewHolder viewHolder, Object o) {
        FormaPagamentoAcerto f = (FormaPagamentoAcerto) o;
        // Unlike the base bindForma, a non-card form gets null info and so no info line; a card
        // row shows its type when approved and its status otherwise.
        bind(viewHolder, f.getIcone(), f.getDescricao(), f.isCartao() ? getCartaoInfo(f.getCartao()) : null, f.isCartao(), f.isAprovado());
    }
}
