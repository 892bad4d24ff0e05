/*
 * RecyclerView adapter that numbers a request's destinations from 1 in list order and shows each
 * address. Its ViewHolder also has two optional lines under the address, note and info, which this
 * adapter clears and hides on every bind; a subclass fills them by calling setInfo after the base
 * bind, as DestinoDetalheAdapter does. Clicks are forwarded to the adapter's onClick with the
 * row's position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;

import java.util.List;

/**
 * The destinations of a request, in order: the stop's number and its address.
 */
public class DestinoAdapter extends GenericAdapter<Destino, DestinoAdapter.ViewHolder> {

    public DestinoAdapter(Context c, List<Destino> l) {
        super(c, l);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_destino, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The number comes from the position, not from the destination, so the first row reads 1
        // and rows renumber when the list changes and is rebound.
        viewHolder.viewNumero.setText(String.valueOf(position + 1));
        viewHolder.viewEndereco.setText(mList.get(position).getDestinoEndereco());
        // Clearing here stops a recycled holder from showing lines set by an earlier bind.
        viewHolder.setInfo(null, null);
    }

    public class ViewHolder extends GenericViewHolder {
        private final TextView viewNumero, viewEndereco, viewObservacao, viewInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            viewNumero = itemView.findViewById(R.id.item_destino_numero);
            viewEndereco = itemView.findViewById(R.id.item_destino_endereco);
            viewObservacao = itemView.findViewById(R.id.item_destino_observacao);
            viewInfo = itemView.findViewById(R.id.item_destino_info);
        }

        /** The two lines under the address; an empty one is hidden. */
        void setInfo(String observacao, String info) {
            viewObservacao.setText(observacao);
            // Null and zero-length text both hide the line.
            viewObservacao.setVisibility(TextUtils.isEmpty(observacao) ? View.GONE : View.VISIBLE);
            viewInfo.setText(info);
            viewInfo.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            DestinoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
