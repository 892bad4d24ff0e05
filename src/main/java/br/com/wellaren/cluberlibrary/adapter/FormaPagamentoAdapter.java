/*
 * RecyclerView adapter for payment forms whose list holds FormaPagamento items and GenericObject
 * items, copied into a new list of Object at construction. onBindViewHolder sends GenericObject
 * rows to a fixed add-row binding and each other item to bindForma, which a subclass overrides for
 * its own type; both end in bind, which sets the icon, texts, delete button and opacity. Clicks on
 * the row and on the delete button both reach the adapter's onClick, so the listener must tell
 * them apart by the view.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment forms, then the GenericObject rows ("new card") added after them. A card row has a delete
 * button (item_forma_pagamento_btn_cartao_excluir); a card not approved yet shows its status and is
 * greyed out.
 */
public class FormaPagamentoAdapter extends GenericAdapter<Object, FormaPagamentoAdapter.ViewHolder> {

    public FormaPagamentoAdapter(Context c, List<?> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        // The copy lets a list of any element type be held as a List of Object; later changes to
        // the caller's list are not seen here.
        super(c, new ArrayList<Object>(l), cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_forma_pagamento, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Object o = mList.get(position);
        // A GenericObject row gets a fixed look: its text, no info, no delete button and full
        // opacity.
        if (o instanceof GenericObject) {
            bind(viewHolder, null, ((GenericObject) o).getText(), null, false, true);
            // Set after bind, so the add icon replaces the grey default that bind puts on an empty
            // icon.
            viewHolder.viewImage.setImageResource(R.drawable.ic_adicionar);
        } else {
            bindForma(viewHolder, o);
        }
    }

    protected void bindForma(ViewHolder viewHolder, Object o) {
        // The cast requires each item that is not a GenericObject to be a FormaPagamento, unless a
        // subclass overrides this method.
        FormaPagamento f = (FormaPagamento) o;
        bind(viewHolder, f.getIcone(), f.getDescricao(), f.isCartao() ? getCartaoInfo(f.getCartao()) : f.getInformacao(), f.isCartao(), f.isAprovado());
    }

    protected String getCartaoInfo(Cartao cartao) {
        // An approved card shows its type and any other card its status text.
        return cartao.isAprovado() ? cartao.getTipoCartaoText(mContext.getResources()) : cartao.getStatusCartaoDesc();
    }

    protected void bind(ViewHolder viewHolder, String icone, String descricao, String info, boolean cartao, boolean aprovado) {
        if (TextUtils.isEmpty(icone)) {
            // Clearing first cancels any Glide load still running for this recycled ImageView, so
            // an old icon cannot arrive after the grey default is set.
            Glide.with(mContext).clear(viewHolder.viewImage);
            viewHolder.viewImage.setImageResource(R.drawable.ic_image_gray_24dp);
        } else {
            // DiskCacheStrategy.RESOURCE keeps the decoded image on disk, and the grey placeholder
            // shows until the load finishes.
            Glide.with(mContext).load(icone).diskCacheStrategy(DiskCacheStrategy.RESOURCE).placeholder(R.drawable.ic_image_gray_24dp).into(viewHolder.viewImage);
        }
        viewHolder.viewDescricao.setText(descricao);
        viewHolder.viewInfo.setText(info);
        viewHolder.viewInfo.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
        viewHolder.viewExcluir.setVisibility(cartao ? View.VISIBLE : View.GONE);
        // An unapproved card is drawn at 0.5 alpha; approved forms and add rows are drawn at full
        // opacity.
        viewHolder.itemView.setAlpha(aprovado ? 1f : 0.5f);
    }

    public class ViewHolder extends GenericViewHolder {
        private final ImageView viewImage;
        private final TextView viewDescricao, viewInfo;
        private final ImageButton viewExcluir;

        public ViewHolder(View itemView) {
            super(itemView);
            viewImage = itemView.findViewById(R.id.item_forma_pagamento_img);
            viewDescricao = itemView.findViewById(R.id.item_forma_pagamento_desc);
            viewInfo = itemView.findViewById(R.id.item_forma_pagamento_info);
            viewExcluir = itemView.findViewById(R.id.item_forma_pagamento_btn_cartao_excluir);
            // The delete button shares the row's listener, so the adapter's onClick gets the
            // button as the view together with the same position.
            viewExcluir.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            FormaPagamentoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
