/*
 * Binds each SolicitacaoCliente to a text-only row showing the request number, the status
 * description, the origin address, the service name and the total value formatted with the
 * currency string. No images or selection state are kept. The holder only looks up its five text
 * views and forwards any click it receives to the base adapter's onClick with the current adapter
 * position.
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

import java.util.List;

public class SolicitacaoEntregaAdapter extends GenericAdapter<SolicitacaoCliente, SolicitacaoEntregaAdapter.ViewHolder> {
    static private final String TAG = SolicitacaoAdapter.class.getSimpleName();

    public SolicitacaoEntregaAdapter(Context c, List<SolicitacaoCliente> l) {
        super(c, l);
    }

    public SolicitacaoEntregaAdapter(Context c, List<SolicitacaoCliente> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_solicitacao_entrega, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The fields come from two objects. The number and the origin address come from the
        // wrapped Solicitacao; the status, the service name and the total come from the
        // SolicitacaoCliente itself.
        SolicitacaoCliente objSolicitacaoCliente = mList.get(position);
        Solicitacao c = objSolicitacaoCliente.getObjSolicitacao();
        Resources res = mContext.getResources();

        // String.valueOf stops setText from treating the numeric ID as a string resource ID.
        viewHolder.viewNumeroPedido.setText(String.valueOf(c.getSolicitacaoID()));
        viewHolder.viewStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        viewHolder.viewEnderecoOrigem.setText(c.getOrigemEndereco());
        viewHolder.viewTipoServico.setText(objSolicitacaoCliente.getServicoNome());
        // R.string.valor receives the currency symbol and the total as its format arguments.
        viewHolder.viewValor.setText(res.getString(R.string.valor, res.getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewNumeroPedido,
                          viewStatus,
                          viewEnderecoOrigem,
                          viewTipoServico,
                          viewValor;

        public ViewHolder(View itemView) {
            super(itemView);
            viewNumeroPedido = (TextView) itemView.findViewById(R.id.item_solicitacao_numero_pedido);
            viewStatus = (TextView) itemView.findViewById(R.id.item_solicitacao_status);
            viewEnderecoOrigem = (TextView) itemView.findViewById(R.id.item_solicitacao_endereco_origem);
            viewTipoServico = (TextView) itemView.findViewById(R.id.item_solicitacao_tipo_servico);
            viewValor = (TextView) itemView.findViewById(R.id.item_solicitacao_valor);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time, so the position matches the current data
            // even after the list has changed.
            SolicitacaoEntregaAdapter.this.onClick(v, getAdapterPosition());
        }
    }

}
