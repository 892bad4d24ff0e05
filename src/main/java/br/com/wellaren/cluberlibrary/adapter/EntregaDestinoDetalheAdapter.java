/*
 * RecyclerView adapter that lists a delivery's destinations in the item_destino layout shared with
 * DestinoAdapter, each with its number from 1, its address, its status and the total quantity of
 * goods. It reuses that layout's note and info views for status and quantity. One constructor
 * takes no listeners and the other passes click and long-click listeners to GenericAdapter; the
 * ViewHolder forwards clicks to the adapter's onClick with the row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.DestinoCompleto;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * The destinations of a delivery: number, address, status and how many goods go there.
 */
public class EntregaDestinoDetalheAdapter extends GenericAdapter<DestinoMercadoria, EntregaDestinoDetalheAdapter.ViewHolder> {

    public EntregaDestinoDetalheAdapter(Context c, List<DestinoMercadoria> l) {
        super(c, l);
    }

    public EntregaDestinoDetalheAdapter(Context c, List<DestinoMercadoria> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_destino, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        DestinoMercadoria c = mList.get(position);
        // Each item must carry a non-null destination, since every field below is read from it.
        DestinoCompleto objDestino = c.getObjDestino();
        viewHolder.viewNumero.setText(String.valueOf(position + 1));
        viewHolder.viewEndereco.setText(objDestino.getDestinoEndereco());
        viewHolder.viewStatus.setText(objDestino.getStatusDestinoDesc());
        // The status line hides when empty, while the quantity line is always shown.
        viewHolder.viewStatus.setVisibility(TextUtils.isEmpty(objDestino.getStatusDestinoDesc()) ? View.GONE : View.VISIBLE);
        // getQuantidadeTotal fills R.string.destino_volumes, so a destination with 3 goods gets
        // that string formatted with 3.
        viewHolder.viewVolumes.setText(mContext.getString(R.string.destino_volumes, objDestino.getQuantidadeTotal()));
    }

    public class ViewHolder extends GenericViewHolder {
        private final TextView viewNumero, viewEndereco, viewStatus, viewVolumes;

        public ViewHolder(View itemView) {
            super(itemView);
            viewNumero = itemView.findViewById(R.id.item_destino_numero);
            viewEndereco = itemView.findViewById(R.id.item_destino_endereco);
            // The layout's note and info views hold the status and the quantity in this adapter.
            viewStatus = itemView.findViewById(R.id.item_destino_observacao);
            viewVolumes = itemView.findViewById(R.id.item_destino_info);
        }

        @Override
        public void onClick(View v) {
            EntregaDestinoDetalheAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
