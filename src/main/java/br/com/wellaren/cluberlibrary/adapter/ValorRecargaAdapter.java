/*
 * Lists ValorRecarga options, each with a credit amount, an optional discount line and
 * amount-to-pay line, an optional message, and a check mark on the single selected option. A click
 * on the row itself selects that position through selectView. selectView then redraws all rows, so
 * printSelectedItem moves the check mark. Every click is afterwards forwarded to the base
 * adapter's onClick. getSelectedItem reads the current choice, and removeSelection clears it and
 * redraws.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ValorRecarga;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

public class ValorRecargaAdapter extends GenericAdapter<ValorRecarga, ValorRecargaAdapter.ViewHolder> {

    static private final String TAG = ValorRecargaAdapter.class.getSimpleName();

    /**
     * Null until a row is selected. It is matched against rows by ValorRecargaID.
     */
    private ValorRecarga mSelectedItem; //objeto selecionado

    public ValorRecargaAdapter(Context c, List<ValorRecarga> l) {
        super(c, l);
    }

    public ValorRecargaAdapter(Context c, List<ValorRecarga> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_valor_recarga, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ValorRecarga c = mList.get(position);
        Resources res = mContext.getResources();
        viewHolder.viewValorCredito.setText(res.getString(R.string.valor, res.getString(R.string.moeda), c.getValorCredito()));

        // Only a positive discount shows the two extra lines. A zero or negative discount clears
        // and hides them, so a recycled holder drops text left from another row.
        if(c.getDesconto() > 0) {
            viewHolder.viewDesconto.setText(res.getString(R.string.saldo_adicionar_desconto, c.getDescontoPorcentagemText()));
            // The amount to pay is first formatted with the currency string, and that text is then
            // inserted into saldo_adicionar_pagar.
            viewHolder.viewValorPagar.setText(res.getString(R.string.saldo_adicionar_pagar, res.getString(R.string.valor, res.getString(R.string.moeda), c.getValorPagar())));

            viewHolder.viewDesconto.setVisibility(View.VISIBLE);
            viewHolder.viewValorPagar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.viewDesconto.setText(null);
            viewHolder.viewValorPagar.setText(null);

            viewHolder.viewDesconto.setVisibility(View.GONE);
            viewHolder.viewValorPagar.setVisibility(View.GONE);
        }

        viewHolder.viewMsg.setText(c.getMensagem());
        // Visibility follows the text just set, so a null or empty message hides the view.
        viewHolder.viewMsg.setVisibility(TextUtils.isEmpty(viewHolder.viewMsg.getText()) ? View.GONE : View.VISIBLE);

        printSelectedItem(viewHolder, c.getValorRecargaID());
    }

    /**
     * INVISIBLE rather than GONE keeps the check mark's space, so a row keeps the same layout
     * whether it is selected or not.
     */
    private void printSelectedItem(ViewHolder viewHolder, long valorRecargaID) {
        if(mSelectedItem != null && mSelectedItem.getValorRecargaID() == valorRecargaID) {
            viewHolder.viewCheck.setVisibility(View.VISIBLE);

        } else {
            viewHolder.viewCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Accepts any in-range position and does not check the item. It ignores -1, which comes from a
     * holder without a position.
     */
    public void selectView(int position) {
        if(mList != null && position >= 0 && position < mList.size()) {
            mSelectedItem = mList.get(position);
            notifyDataSetChanged();
        }
    }

    public ValorRecarga getSelectedItem() {
        return mSelectedItem;
    }

    public void removeSelection() {
        mSelectedItem = null;
        notifyDataSetChanged();
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewValorCredito,
                         viewDesconto,
                         viewValorPagar,
                         viewMsg;
        private ImageView viewCheck;

        public ViewHolder(View itemView) {
            super(itemView);
            viewCheck = (ImageView) itemView.findViewById(R.id.item_valor_recarga_check);
            viewValorCredito = (TextView) itemView.findViewById(R.id.item_valor_recarga_valor);
            viewDesconto = (TextView) itemView.findViewById(R.id.item_valor_recarga_desconto);
            viewValorPagar = (TextView) itemView.findViewById(R.id.item_valor_recarga_valor_pagar);
            viewMsg = (TextView) itemView.findViewById(R.id.item_valor_recarga_msg);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            // Only a click on the row view selects; the base onClick is still called for every
            // click.
            if(v.getId() == itemView.getId()) {
                selectView(position);
            }

            ValorRecargaAdapter.this.onClick(v, position); //chama metodo onclick da classe base
        }
    }
}
