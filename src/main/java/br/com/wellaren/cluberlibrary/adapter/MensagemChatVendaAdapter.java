/*
 * Shows the messages of a sale with FollowUpObjetosAdapter's ViewHolder and its item_follow_up
 * layout. Each MensagemChat is mapped to a sender label, the text and the send time through that
 * holder's bind. No listeners are given.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.ViewGroup;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;

import java.util.List;

/**
 * Messages exchanged about a sale, shown like a follow-up: who wrote, the text and when it was sent.
 */
public class MensagemChatVendaAdapter extends GenericAdapter<MensagemChat, FollowUpObjetosAdapter.ViewHolder> {

    public MensagemChatVendaAdapter(Context c, List<MensagemChat> l) {
        super(c, l);
    }

    @Override
    public FollowUpObjetosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FollowUpObjetosAdapter.ViewHolder(mLayoutInflater.inflate(R.layout.item_follow_up, parent, false));
    }

    @Override
    public void onBindViewHolder(FollowUpObjetosAdapter.ViewHolder viewHolder, int position) {
        MensagemChat c = mList.get(position);
        // The sender label is built by the message from Resources, so it follows the app's string
        // resources.
        viewHolder.bind(c.getTipoClientePrestadorText(mContext.getResources()), c.getMensagem(), c.getDataHoraEnviou());
    }
}
