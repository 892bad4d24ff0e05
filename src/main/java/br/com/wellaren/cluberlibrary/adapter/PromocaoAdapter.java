/*
 * Lists the client's coupons. Each bind fills the code and discount, hides the campaign and rules
 * when they are empty, and dims a coupon that the chosen payment type can't use. A tap goes to the
 * adapter's onClick with the row's current position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Coupons the client can use: code, campaign, discount and rules. A coupon that isn't valid for the
 * chosen payment type is greyed out.
 */
public class PromocaoAdapter extends GenericAdapter<Promocao, PromocaoAdapter.ViewHolder> {

    /**
     * The payment type each coupon is checked against with isValido. Fixed for the adapter's life.
     */
    private final long tipoPagamentoID;

    public PromocaoAdapter(Context c, List<Promocao> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll, long tipoPagamentoID) {
        super(c, l, cl, cll);
        this.tipoPagamentoID = tipoPagamentoID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_promocao, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Promocao c = mList.get(position);
        Resources res = mContext.getResources();
        viewHolder.viewCupom.setText(c.getCupom());
        viewHolder.viewDesconto.setText(c.getTextDesconto(res));
        // Uses the helper below so an empty campaign or rules text leaves no blank line.
        setText(viewHolder.viewCampanha, c.getCampanha());
        setText(viewHolder.viewRegras, c.getMsgRegras(res));
        // Set both ways on every bind because rows are recycled. The lower alpha only dims the
        // row; taps still reach the listener.
        viewHolder.itemView.setAlpha(c.isValido(tipoPagamentoID) ? 1f : 0.5f);
    }

    /**
     * Null and "" both count as empty for TextUtils.isEmpty, so either hides the view.
     */
    private void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {
        private final TextView viewCupom, viewCampanha, viewDesconto, viewRegras;

        public ViewHolder(View itemView) {
            super(itemView);
            viewCupom = itemView.findViewById(R.id.item_promocao_cupom);
            viewCampanha = itemView.findViewById(R.id.item_promocao_campanha);
            viewDesconto = itemView.findViewById(R.id.item_promocao_desconto);
            viewRegras = itemView.findViewById(R.id.item_promocao_regras);
        }

        @Override
        public void onClick(View v) {
            PromocaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
