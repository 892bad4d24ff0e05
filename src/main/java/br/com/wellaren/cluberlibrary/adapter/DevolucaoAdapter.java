/*
 * RecyclerView adapter that shows a client's return requests in the item_pedido row: request id,
 * status text, creation date-time, a description line, the first destination's address and the
 * total value. The description comes from the overridable getDescricao, so a subclass can reuse
 * the whole row with other text. Click and long-click listeners are passed to GenericAdapter, and
 * the ViewHolder forwards clicks to the adapter's onClick with the row's position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Requests to return a lost object: order number, status, date, the object, where it goes and the
 * total.
 */
public class DevolucaoAdapter extends GenericAdapter<SolicitacaoCliente, DevolucaoAdapter.ViewHolder> {

    public DevolucaoAdapter(Context c, List<SolicitacaoCliente> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    /** The line under the date: here the object returned. */
    protected String getDescricao(SolicitacaoCliente objSolicitacaoCliente) {
        // Dereferences getObjSolicitacao, so the request must be present, as onBindViewHolder also
        // requires.
        return objSolicitacaoCliente.getObjSolicitacao().getDevolucaoObjeto();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_pedido, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SolicitacaoCliente c = mList.get(position);
        Solicitacao objSolicitacao = c.getObjSolicitacao();
        Resources res = mContext.getResources();
        viewHolder.viewNumero.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        viewHolder.viewStatus.setText(c.getStatusSolicitacaoDesc());
        // The pattern dd/MM/yy HH:mm gives day, month, two-digit year and time.
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        viewHolder.viewDescricao.setText(getDescricao(c));
        // Only the first destination is shown; a null or empty list sets null text, which also
        // clears a recycled row.
        viewHolder.viewEndereco.setText(c.getLstDestino() == null || c.getLstDestino().isEmpty() ? null : c.getLstDestino().get(0).getDestinoEndereco());
        // R.string.valor is formatted with the currency symbol resource and getValorTotal, the
        // same way CampanhaIndicacaoAdapter formats its bonus.
        viewHolder.viewValor.setText(res.getString(R.string.valor, res.getString(R.string.moeda), c.getValorTotal()));
    }

    public class ViewHolder extends GenericViewHolder {
        private final TextView viewNumero, viewStatus, viewDataHora, viewDescricao, viewEndereco, viewValor;

        public ViewHolder(View itemView) {
            super(itemView);
            viewNumero = itemView.findViewById(R.id.item_pedido_numero);
            viewStatus = itemView.findViewById(R.id.item_pedido_status);
            viewDataHora = itemView.findViewById(R.id.item_pedido_datahora);
            viewDescricao = itemView.findViewById(R.id.item_pedido_descricao);
            viewEndereco = itemView.findViewById(R.id.item_pedido_endereco);
            viewValor = itemView.findViewById(R.id.item_pedido_valor);
        }

        @Override
        public void onClick(View v) {
            DevolucaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
