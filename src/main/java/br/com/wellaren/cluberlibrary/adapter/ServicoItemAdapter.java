/*
 * Shows service items as list rows or grid cells with an icon, a name, a price and an availability
 * state, and keeps one selected item. A click on the row itself reaches the holder's onClick. That
 * method saves the current selection as the previous one, asks selectView to select the clicked
 * position, and then forwards the click to the base adapter's onClick. selectView, removeSelection
 * and atualizarPagamento change the shared state and call notifyDataSetChanged, so
 * onBindViewHolder redraws every row and printSelectedItem marks the selected one.
 * getFirstSelectable returns either a position that selectView accepts or -1, which selectView
 * rejects.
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
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class ServicoItemAdapter extends GenericAdapter<CalculoServicoItem, ServicoItemAdapter.ViewHolder> {

    static private final String TAG = ServicoItemAdapter.class.getSimpleName();

    /**
     * Both are null when nothing is selected. Only the holder's onClick sets the previous item,
     * and it does so even when the click lands on an unavailable row; in that case selectView
     * refuses the click, so the previous and current items end up equal.
     */
    private CalculoServicoItem mSelectedItem,
                               mPreviousSelectedItem;
    /**
     * Holds -1 when nothing is selected. selectView sets it together with mSelectedItem, and
     * removeSelection resets it.
     */
    private int mSelectedIndex = -1;
    /**
     * flagGrid chooses the grid cell layout over the list row. When flagDestino is false, the
     * price is formatted with valor_maior; when it is true, with valor.
     */
    private boolean flagGrid,
                    flagDestino;

    public ServicoItemAdapter(Context c, List<CalculoServicoItem> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll, boolean flagGrid, boolean flagDestino) {
        super(c, l, cl, cll);
        this.flagGrid = flagGrid;
        this.flagDestino = flagDestino;
    }

    public ServicoItemAdapter(Context c, List<CalculoServicoItem> l, boolean flagGrid, boolean flagDestino) {
        super(c, l);
        this.flagGrid = flagGrid;
        this.flagDestino = flagDestino;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = flagGrid ? R.layout.item_tipo_servico_grid : R.layout.item_tipo_servico;
        View v = mLayoutInflater.inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CalculoServicoItem c = mList.get(position);
        Resources res = mContext.getResources();
        // Holders are recycled. Any pending Glide load for this view is therefore cancelled and
        // the default icon set before a new load starts, so an older row's icon can't land here or
        // linger when this item has none.
        Glide.with(mContext).clear(viewHolder.viewImage);
        viewHolder.viewImage.setImageResource(R.drawable.ic_tipo_servico);
        // A null or empty icon URL keeps the default drawable.
        if(!TextUtils.isEmpty(c.getIcone())) {
            Glide.with(mContext)
                    .load(c.getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(viewHolder.viewImage);
        }
        viewHolder.viewDesc.setText(c.getServicoNome());
        viewHolder.viewValor.setText(res.getString(
                !flagDestino ? R.string.valor_maior : R.string.valor,
                res.getString(R.string.moeda), c.getValorTotal()));
        // The enabled state and the tint are set on every bind, so a recycled holder drops the
        // previous row's state.
        setEnabled(viewHolder, c.isDisponivel());

        printSelectedItem(viewHolder, c.getServicoItemID());
    }

    /**
     * Puts the same payment object on every item and rebinds all rows. The selection is left
     * unchanged.
     */
    public void atualizarPagamento(FormaPagamento objFormaPagamento) {
        for (int i = 0; i < mList.size(); i++) {
            mList.get(i).setObjFormaPagamento(objFormaPagamento);
        }
        notifyDataSetChanged();
    }

    /**
     * All four markers are hidden first because the holder may have shown them for another row.
     * Rows are matched by servicoItemID, and the badge values are read from the stored selected
     * object, not from the row's item. Example: a pending balance of 0.0 with factor 1 shows only
     * the detail icon. A balance of 5.0 with factor 1 shows the pending-balance icon. A balance of
     * 0.0 with factor 2 shows the dynamic-fare icon. A balance of 5.0 with factor 2 shows both.
     */
    private void printSelectedItem(ViewHolder viewHolder, long servicoItemID) {
        viewHolder.viewImageOk.setVisibility(View.GONE);
        viewHolder.viewImageDetalhe.setVisibility(View.GONE);
        viewHolder.viewImageSaldoPendente.setVisibility(View.GONE);
        viewHolder.viewImageTarifaDinamica.setVisibility(View.GONE);

        if(mSelectedItem != null && mSelectedItem.getServicoItemID() == servicoItemID) {
            viewHolder.viewImageOk.setVisibility(View.VISIBLE);

            if(mSelectedItem.getSaldoPendente() == 0.0 && mSelectedItem.getFatorTabelaDinamicaAux() == 1) {
                viewHolder.viewImageDetalhe.setVisibility(View.VISIBLE);
            } else {
                if(mSelectedItem.getSaldoPendente() != 0.0) {
                    viewHolder.viewImageSaldoPendente.setVisibility(View.VISIBLE);
                }
                if(mSelectedItem.getFatorTabelaDinamicaAux() != 1) {
                    viewHolder.viewImageTarifaDinamica.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Ignores a null list, positions outside 0..size-1 (including -1 from a holder with no adapter
     * position) and unavailable items; in those cases the earlier selection stays in place.
     */
    public void selectView(int position) {
        if(mList != null && position >= 0 && position < mList.size() && mList.get(position).isDisponivel()) {
            mSelectedIndex = position;
            mSelectedItem = mList.get(position);
            notifyDataSetChanged();
        }
    }

    public CalculoServicoItem getSelectedItem() {
        return mSelectedItem;
    }

    public CalculoServicoItem getPreviousSelectedItem() {
        return mPreviousSelectedItem;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Clears the index, the current item and the previous item together, then redraws so that no
     * row keeps its check mark.
     */
    public void removeSelection() {
        mSelectedIndex = -1;
        mSelectedItem = null;
        mPreviousSelectedItem = null;
        notifyDataSetChanged();
    }

    /**
     * Returns -1 for an empty list or when every item is unavailable.
     */
    public int getFirstSelectable() {
        for (int i = 0; i < mList.size(); i++) {
            if(mList.get(i).isDisponivel()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A disabled row shows the unavailable label and tints the icon with the disabled color.
     * Enabling clears the tint so that a recycled holder loses it.
     */
    private void setEnabled(ViewHolder viewHolder, boolean mode) {
        viewHolder.itemView.setEnabled(mode);
        viewHolder.viewDesc.setEnabled(mode);
        viewHolder.viewValor.setEnabled(mode);
        if(mode) {
            viewHolder.viewIndisponivel.setVisibility(View.GONE);
            viewHolder.viewImage.setColorFilter(null);
        } else {
            viewHolder.viewIndisponivel.setVisibility(View.VISIBLE);
            viewHolder.viewImage.setColorFilter(mContext.getResources().getColor(R.color.transparent_disabled));
        }
    }

    public class ViewHolder extends GenericViewHolder {

        private ImageView viewImageOk,
                          viewImage,
                          viewImageDetalhe,
                          viewImageSaldoPendente,
                          viewImageTarifaDinamica;
        private TextView viewDesc,
                         viewValor,
                         viewIndisponivel;

        public ViewHolder(View itemView) {
            super(itemView);

            viewImageOk = (ImageView) itemView.findViewById(R.id.item_tipo_servico_img_ok);
            viewImage = (ImageView) itemView.findViewById(R.id.item_tipo_servico_img);
            viewDesc = (TextView) itemView.findViewById(R.id.item_tipo_servico_desc);
            viewValor = (TextView) itemView.findViewById(R.id.item_tipo_servico_valor);
            viewIndisponivel = (TextView) itemView.findViewById(R.id.item_tipo_servico_indisponivel);
            viewImageDetalhe = (ImageView) itemView.findViewById(R.id.item_tipo_servico_valor_img_detalhe);
            viewImageSaldoPendente = (ImageView) itemView.findViewById(R.id.item_tipo_servico_valor_img_saldo_pendente);
            viewImageTarifaDinamica = (ImageView) itemView.findViewById(R.id.item_tipo_servico_valor_img_tarifa_dinamica);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();

            // Only a click on the row itself changes the selection. Clicks on other views are only
            // forwarded.
            if(v.getId() == itemView.getId()) {
                mPreviousSelectedItem = mSelectedItem;
                selectView(position);
            }

            ServicoItemAdapter.this.onClick(v, position);
        }
    }
}
