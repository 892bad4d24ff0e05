/*
 * Binds each CalculoServicoItem to a row showing its icon, service name, company name and an
 * optional message. The icon is loaded through Glide with a placeholder, and the message view is
 * hidden when the item has no message. Clicks that reach the holder are forwarded unchanged to the
 * base adapter's onClick with the current adapter position. No selection is kept here.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class VendaServicoAdapter extends GenericAdapter<CalculoServicoItem, VendaServicoAdapter.ViewHolder> {

    static private final String TAG = VendaServicoAdapter.class.getSimpleName();

    public VendaServicoAdapter(Context c, List<CalculoServicoItem> l) {
        super(c, l);
    }

    public VendaServicoAdapter(Context c, List<CalculoServicoItem> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_venda_servico, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CalculoServicoItem c = mList.get(position);

        // The placeholder shows while the icon loads. into() replaces any earlier request on the
        // same view, so a recycled holder does not receive a previous row's icon.
        Glide.with(mContext).load(c.getIcone())
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_image_gray_24dp)
                .into(viewHolder.viewImage);
        // The text is set on every bind, null values included, so a recycled holder never keeps
        // another row's text.
        viewHolder.viewNome.setText(c.getServicoNome());
        viewHolder.viewMsg.setText(c.getMensagem());
        viewHolder.viewEmpresa.setText(c.getEmpresaNome());

        // Reads the item's message directly; a null or empty message hides the view.
        viewHolder.viewMsg.setVisibility(TextUtils.isEmpty(c.getMensagem()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewImage;
        private TextView viewNome,
                         viewMsg,
                         viewEmpresa;

        public ViewHolder(View itemView) {
            super(itemView);
            viewImage = (ImageView) itemView.findViewById(R.id.item_venda_servico_img);
            viewNome = (TextView) itemView.findViewById(R.id.item_venda_servico_nome);
            viewMsg = (TextView) itemView.findViewById(R.id.item_venda_servico_msg);
            viewEmpresa = (TextView) itemView.findViewById(R.id.item_venda_servico_empresa);
        }

        @Override
        public void onClick(View v) {
            VendaServicoAdapter.this.onClick(v, getAdapterPosition()); //chama metodo onclick da classe base
        }
    }

}
