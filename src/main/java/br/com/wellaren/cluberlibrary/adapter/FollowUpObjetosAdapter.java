/*
 * RecyclerView adapter that lists the follow-up entries of a return request: who wrote each one as
 * text from resources, the note and the time. Binding goes through ViewHolder.bind, which takes
 * plain values so another adapter can reuse the row with its own data. The ViewHolder's onClick
 * has an empty body, so taps on a row do nothing.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.Date;
import java.util.List;

/**
 * Follow-up of a return request: who wrote (passageiro/motorista), the note and when.
 */
public class FollowUpObjetosAdapter extends GenericAdapter<FollowUpObjetos, FollowUpObjetosAdapter.ViewHolder> {

    public FollowUpObjetosAdapter(Context c, List<FollowUpObjetos> l) {
        super(c, l);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_follow_up, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        FollowUpObjetos c = mList.get(position);
        // getTipoClientePrestadorText turns the entry's writer into display text using the app
        // resources.
        viewHolder.bind(c.getTipoClientePrestadorText(mContext.getResources()), c.getObservacao(), c.getDataHora());
    }

    /** Row of item_follow_up, also used by MensagemChatVendaAdapter. */
    static class ViewHolder extends GenericViewHolder {
        private final TextView viewTipo, viewMensagem, viewDataHora;

        ViewHolder(View itemView) {
            super(itemView);
            viewTipo = itemView.findViewById(R.id.item_follow_up_tipo);
            viewMensagem = itemView.findViewById(R.id.item_follow_up_mensagem);
            viewDataHora = itemView.findViewById(R.id.item_follow_up_datahora);
        }

        void bind(String tipo, String mensagem, Date dataHora) {
            viewTipo.setText(tipo);
            viewMensagem.setText(mensagem);
            // A null time leaves the line empty; otherwise it shows day, month, two-digit year and
            // time.
            viewDataHora.setText(dataHora == null ? null : AppUtil.formatDateTime(dataHora, "dd/MM/yy HH:mm"));
        }

        @Override
        public void onClick(View v) {
        }
    }
}
