/*
 * RecyclerView adapter that draws each chat message as a balloon placed by direction: sent
 * messages at the end with the sent background, received ones at the start with the received
 * background, plus the send time. It takes no listeners; clicks are forwarded to the adapter's
 * onClick with the row's position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * Chat messages as balloons: the ones this client sent on the right, the others on the left.
 */
public class ChatAdapter extends GenericAdapter<MensagemChat, ChatAdapter.ViewHolder> {

    public ChatAdapter(Context c, List<MensagemChat> l) {
        super(c, l);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        MensagemChat c = mList.get(position);
        // The root view of item_chat must be a LinearLayout, since the next line casts it and
        // moves the balloon by setting its gravity.
        boolean enviada = c.isMensagemEnviada();
        ((LinearLayout) viewHolder.itemView).setGravity(enviada ? Gravity.END : Gravity.START);
        viewHolder.viewBalao.setBackgroundResource(enviada ? R.drawable.balao_enviado : R.drawable.balao_recebido);
        viewHolder.viewMensagem.setText(c.getMensagem());
        // The pattern dd/MM HH:mm shows day, month and time with no year; a null send time leaves
        // the text empty.
        viewHolder.viewDataHora.setText(c.getDataHoraEnviou() == null ? null : AppUtil.formatDateTime(c.getDataHoraEnviou(), "dd/MM HH:mm"));
    }

    public class ViewHolder extends GenericViewHolder {
        private final View viewBalao;
        private final TextView viewMensagem, viewDataHora;

        public ViewHolder(View itemView) {
            super(itemView);
            viewBalao = itemView.findViewById(R.id.item_chat_balao);
            viewMensagem = itemView.findViewById(R.id.item_chat_mensagem);
            viewDataHora = itemView.findViewById(R.id.item_chat_datahora);
        }

        @Override
        public void onClick(View v) {
            ChatAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
