/*
 * Draws each goods row from a MercadoriaCategoria and an optional vehicle grouping that decides
 * which details appear. onBindViewHolder collects the quantity and any required measures, weight
 * and fiscal document into one line joined by " · ". The edit and delete buttons show only when a
 * click listener exists. Both buttons send the row position to the same adapter onClick, so the
 * listener must tell them apart by the clicked view.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods of a delivery destination: description, category, quantity, the measures, weight and fiscal
 * document that the vehicle grouping asks for, and value. With a click listener each row has edit
 * (item_mercadoria_btn_editar) and delete (item_mercadoria_btn_excluir) buttons.
 */
public class MercadoriaAdapter extends GenericAdapter<MercadoriaCategoria, MercadoriaAdapter.ViewHolder> {

    /**
     * Fixed for the adapter's life. When null, each detail is decided from the item's own values.
     */
    private final AgrupamentoVeiculo objAgrupamentoVeiculo;

    /** A null grouping shows every measure, weight and document the item has. */
    public MercadoriaAdapter(Context c, List<MercadoriaCategoria> l, RecyclerViewListenerHack.OnClickListener<MercadoriaCategoria> cl, RecyclerViewListenerHack.OnLongClickListener<MercadoriaCategoria> cll, AgrupamentoVeiculo objAgrupamentoVeiculo) {
        super(c, l, cl, cll);
        this.objAgrupamentoVeiculo = objAgrupamentoVeiculo;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_mercadoria, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        MercadoriaCategoria c = mList.get(position);
        Resources res = mContext.getResources();
        // The order is always quantity first, then measures, weight and fiscal document.
        List<String> detalhes = new ArrayList<>();
        detalhes.add(res.getString(R.string.mercadoria_qtde, c.getQuantidade()));
        // With a grouping, measures show whenever it asks for them, even all zero. Without one
        // they show only when height+width+length > 0. For example 0+0+0 hides them, while 10+0+0
        // shows all three values.
        if (objAgrupamentoVeiculo == null ? c.getAltura() + c.getLargura() + c.getComprimento() > 0 : objAgrupamentoVeiculo.isInformaMedidas()) {
            detalhes.add(res.getString(R.string.mercadoria_medidas, c.getAltura(), c.getLargura(), c.getComprimento()));
        }
        // Weight follows the same rule: required by the grouping, or else shown only when above
        // zero.
        if (objAgrupamentoVeiculo == null ? c.getPeso() > 0 : objAgrupamentoVeiculo.isInformaPeso()) {
            detalhes.add(res.getString(R.string.peso, c.getPeso()));
        }
        // Unlike measures and weight, the document never shows when empty or null. The grouping
        // can only hide it, never force it.
        if ((objAgrupamentoVeiculo == null || objAgrupamentoVeiculo.isInformaDocumentoFiscal()) && !TextUtils.isEmpty(c.getDocumentoFiscal())) {
            detalhes.add(res.getString(R.string.mercadoria_nf, c.getDocumentoFiscal()));
        }

        viewHolder.viewDescricao.setText(c.getDescricao());
        viewHolder.viewCategoria.setText(c.getCategoriaMercadoriaDesc());
        // For example, a quantity and a weight with no measures or document give two texts joined
        // by " · ".
        viewHolder.viewDetalhes.setText(TextUtils.join(" · ", detalhes));
        viewHolder.viewValor.setText(res.getString(R.string.valor, res.getString(R.string.moeda), c.getValor()));
        // Visibility is reset on every bind because rows are recycled. MercadoriaDetalheAdapter
        // passes a null listener, so its rows hide both buttons.
        int botoes = mOnClickListener == null ? View.GONE : View.VISIBLE;
        viewHolder.viewEditar.setVisibility(botoes);
        viewHolder.viewExcluir.setVisibility(botoes);
    }

    public class ViewHolder extends GenericViewHolder {
        private final TextView viewDescricao, viewCategoria, viewDetalhes, viewValor;
        private final ImageButton viewEditar, viewExcluir;

        public ViewHolder(View itemView) {
            super(itemView);
            viewDescricao = itemView.findViewById(R.id.item_mercadoria_desc);
            viewCategoria = itemView.findViewById(R.id.item_mercadoria_categoria);
            viewDetalhes = itemView.findViewById(R.id.item_mercadoria_detalhes);
            viewValor = itemView.findViewById(R.id.item_mercadoria_valor);
            viewEditar = itemView.findViewById(R.id.item_mercadoria_btn_editar);
            viewExcluir = itemView.findViewById(R.id.item_mercadoria_btn_excluir);
            // Only the two buttons get the holder as their click listener here.
            viewEditar.setOnClickListener(this);
            viewExcluir.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            MercadoriaAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
