/*
 * Shows the balance statement. Each SaldoHistorico goes through a shared ViewHolder.bind that
 * formats the date, description and signed value. IndicacaoHistoricoAdapter uses the same holder
 * and layout. No click listeners are set, and the holder's onClick does nothing.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SaldoHistorico;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.Date;
import java.util.List;

/**
 * The client's balance statement: date, description and value, a debit (negative value) in red and a
 * credit in green.
 */
public class SaldoHistoricoAdapter extends GenericAdapter<SaldoHistorico, SaldoHistoricoAdapter.ViewHolder> {

    public SaldoHistoricoAdapter(Context c, List<SaldoHistorico> l) {
        super(c, l);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_historico_valor, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SaldoHistorico c = mList.get(position);
        // Passes the three fields to the shared bind, so both adapters format rows the same way.
        viewHolder.bind(c.getDataHora(), c.getDescricao(), c.getValor());
    }

    /** Row of item_historico_valor, also used by IndicacaoHistoricoAdapter. */
    static class ViewHolder extends GenericViewHolder {
        private final TextView viewDataHora, viewDescricao, viewValor;

        ViewHolder(View itemView) {
            super(itemView);
            viewDataHora = itemView.findViewById(R.id.item_historico_valor_datahora);
            viewDescricao = itemView.findViewById(R.id.item_historico_valor_desc);
            viewValor = itemView.findViewById(R.id.item_historico_valor_valor);
        }

        /**
         * A null date leaves the date text empty. The sign picks the color: -12.5 is drawn in
         * dashboard_negativo, while 0 and positive values are drawn in dashboard_positivo.
         */
        void bind(Date dataHora, String descricao, double valor) {
            Resources res = itemView.getResources();
            viewDataHora.setText(dataHora == null ? null : AppUtil.formatDateTime(dataHora, "dd/MM/yy HH:mm"));
            viewDescricao.setText(descricao);
            viewValor.setText(res.getString(R.string.valor, res.getString(R.string.moeda), valor));
            viewValor.setTextColor(res.getColor(valor < 0 ? R.color.dashboard_negativo : R.color.dashboard_positivo));
        }

        @Override
        public void onClick(View v) {
        }
    }
}
