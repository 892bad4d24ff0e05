/*
 * RecyclerView adapter that lists referral campaigns, each with its description, its bonus value
 * formatted through string resources and, only when the campaign has an end date, a validity line.
 * It is built without listeners; the ViewHolder forwards clicks to the adapter's onClick with the
 * row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CampanhaIndicacao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Active referral campaigns: description, bonus per referral and end date.
 */
public class CampanhaIndicacaoAdapter extends GenericAdapter<CampanhaIndicacao, CampanhaIndicacaoAdapter.ViewHolder> {

    public CampanhaIndicacaoAdapter(Context c, List<CampanhaIndicacao> l) {
        super(c, l);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_campanha_indicacao, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CampanhaIndicacao c = mList.get(position);
        Resources res = mContext.getResources();
        viewHolder.viewDescricao.setText(c.getDescricao());
        // The value is built in two steps: R.string.valor formats the currency symbol with
        // getValor, and that text then fills R.string.campanha_indicacao_item_valor.
        viewHolder.viewValor.setText(res.getString(R.string.campanha_indicacao_item_valor,
                res.getString(R.string.valor, res.getString(R.string.moeda), c.getValor())));
        // Text and visibility both follow getDataFim, so a recycled row for a campaign without an
        // end date neither shows nor keeps an earlier campaign's date.
        viewHolder.viewValidade.setText(c.getDataFim() == null ? null
                : res.getString(R.string.campanha_indicacao_item_validade, AppUtil.formatDate(c.getDataFim())));
        viewHolder.viewValidade.setVisibility(c.getDataFim() == null ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewDescricao, viewValor, viewValidade;

        public ViewHolder(View itemView) {
            super(itemView);
            viewDescricao = itemView.findViewById(R.id.item_campanha_indicacao_descricao);
            viewValor = itemView.findViewById(R.id.item_campanha_indicacao_valor);
            viewValidade = itemView.findViewById(R.id.item_campanha_indicacao_validade);
        }

        @Override
        public void onClick(View v) {
            CampanhaIndicacaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
