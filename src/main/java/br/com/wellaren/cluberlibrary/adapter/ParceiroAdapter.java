/*
 * Lists partner businesses. Each bind takes the Parceiro at the position, loads its photo with
 * Glide and fills the name, discount text, promotion and full address. A tap goes to the adapter's
 * onClick with the row's current position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

/**
 * Partner businesses found: photo, name, discount, what they offer and address.
 */
public class ParceiroAdapter extends GenericAdapter<Parceiro, ParceiroAdapter.ViewHolder> {

    public ParceiroAdapter(Context c, List<Parceiro> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_parceiro, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Parceiro c = mList.get(position);
        // The gray placeholder shows until the image arrives, then a half-size thumbnail, then the
        // full image. RESOURCE keeps only the decoded result on disk.
        Glide.with(mContext).load(c.getFoto())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_image_gray_24dp)
                .into(viewHolder.viewFoto);
        viewHolder.viewNome.setText(c.getParceiroNome());
        // The Parceiro builds the discount text from Resources, so its formatting lives in that
        // class.
        viewHolder.viewDesconto.setText(c.getDescontoText(mContext.getResources()));
        viewHolder.viewPromocao.setText(c.getDescricaoPromocao());
        viewHolder.viewEndereco.setText(c.getEnderecoCompleto());
    }

    public class ViewHolder extends GenericViewHolder {
        private final ImageView viewFoto;
        private final TextView viewNome, viewDesconto, viewPromocao, viewEndereco;

        public ViewHolder(View itemView) {
            super(itemView);
            viewFoto = itemView.findViewById(R.id.item_parceiro_foto);
            viewNome = itemView.findViewById(R.id.item_parceiro_nome);
            viewDesconto = itemView.findViewById(R.id.item_parceiro_desconto);
            viewPromocao = itemView.findViewById(R.id.item_parceiro_promocao);
            viewEndereco = itemView.findViewById(R.id.item_parceiro_endereco);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it stays right after list changes.
            ParceiroAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
