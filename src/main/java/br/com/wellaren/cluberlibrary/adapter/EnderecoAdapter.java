/*
 * RecyclerView adapter that lists places found by an address search: an icon, the main text and,
 * when present, the secondary text. The icon comes from getIcone, which a subclass overrides to
 * reuse the row with another image. Click and long-click listeners go to GenericAdapter, and the
 * ViewHolder forwards clicks to the adapter's onClick with the row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Places;

import java.util.List;

/**
 * Places found by an address search: main text (street, place) over secondary text (district, city).
 */
public class EnderecoAdapter extends GenericAdapter<Places, EnderecoAdapter.ViewHolder> {

    public EnderecoAdapter(Context c, List<Places> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    /** Icon at the start of each row. */
    protected int getIcone() {
        return R.drawable.ic_marcador;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_endereco, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Places c = mList.get(position);
        // The icon is set on every bind from getIcone, so a subclass's choice applies to each row,
        // recycled ones included.
        viewHolder.viewIcone.setImageResource(getIcone());
        viewHolder.viewMainText.setText(c.getMainText());
        viewHolder.viewSecondaryText.setText(c.getSecondaryText());
        // The secondary line collapses when there is none, leaving the main text alone in the row.
        viewHolder.viewSecondaryText.setVisibility(TextUtils.isEmpty(c.getSecondaryText()) ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends GenericViewHolder {
        private final ImageView viewIcone;
        private final TextView viewMainText, viewSecondaryText;

        public ViewHolder(View itemView) {
            super(itemView);
            viewIcone = itemView.findViewById(R.id.item_endereco_img);
            viewMainText = itemView.findViewById(R.id.item_endereco_main_text);
            viewSecondaryText = itemView.findViewById(R.id.item_endereco_secondary_text);
        }

        @Override
        public void onClick(View v) {
            EnderecoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
