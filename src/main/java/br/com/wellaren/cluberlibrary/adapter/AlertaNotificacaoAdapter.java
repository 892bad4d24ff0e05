/*
 * RecyclerView adapter that shows each alert from the list as its title, message and formatted
 * date-time, with the title bold while the alert is unread. It is built with a click listener and
 * null for long clicks. Clicks go from the ViewHolder's onClick to the adapter's onClick with the
 * row's adapter position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AlertaNotificacao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * The client's alerts; unread ones have a bold title.
 */
public class AlertaNotificacaoAdapter extends GenericAdapter<AlertaNotificacao, AlertaNotificacaoAdapter.ViewHolder> {

    public AlertaNotificacaoAdapter(Context c, List<AlertaNotificacao> l, RecyclerViewListenerHack.OnClickListener<AlertaNotificacao> cl) {
        super(c, l, cl, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_alerta_notificacao, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AlertaNotificacao a = mList.get(position);
        viewHolder.viewTitulo.setText(a.getTitulo());
        // The typeface is set on every bind, in both directions, because a recycled holder would
        // otherwise keep the style of the previous alert.
        viewHolder.viewTitulo.setTypeface(null, a.isLido() ? Typeface.NORMAL : Typeface.BOLD);
        viewHolder.viewMensagem.setText(a.getMensagem());
        // A missing date gives an empty text rather than leaving a recycled row's old date in
        // place.
        viewHolder.viewData.setText(a.getDataHora() == null ? "" : AppUtil.formatDateTime(a.getDataHora()));
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewTitulo, viewMensagem, viewData;

        public ViewHolder(View itemView) {
            super(itemView);
            viewTitulo = itemView.findViewById(R.id.item_alerta_notificacao_titulo);
            viewMensagem = itemView.findViewById(R.id.item_alerta_notificacao_mensagem);
            viewData = itemView.findViewById(R.id.item_alerta_notificacao_data);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound; the adapter's onClick receives it as is.
            AlertaNotificacaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
