/*
 * Shows chat templates and button rows in one list of Object. Both kinds are drawn with the same
 * layout and told apart by type at bind time. The constructor copies the caller's templates into a
 * new list, so insertions change only the adapter's list. addMensagem keeps every GenericObject
 * row after the templates. Taps and long presses reach the base adapter with the row's current
 * position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.ArrayList;
import java.util.List;

/**
 * Ready-made chat messages, then the GenericObject rows (the "new message" button) added after them.
 * A tap and a long press reach the caller's listeners with the row's object.
 */
public class MensagemChatTemplateAdapter extends GenericAdapter<Object, MensagemChatTemplateAdapter.ViewHolder> {

    public MensagemChatTemplateAdapter(Context c, List<MensagemChatTemplate> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        // The copy lets a List<MensagemChatTemplate> serve as the base adapter's List<Object>. It
        // also keeps the caller's list unchanged when rows are added.
        super(c, new ArrayList<Object>(l), cl, cll);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_mensagem_chat_template, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Object o = mList.get(position);
        // Anything that is not a GenericObject is cast to MensagemChatTemplate, so any other type
        // in the list throws ClassCastException.
        boolean botao = o instanceof GenericObject;
        viewHolder.viewMensagem.setText(botao ? ((GenericObject) o).getText() : ((MensagemChatTemplate) o).getMensagem());
        // Button rows use the dashboard_positivo color and templates use texto. The color is set
        // on every bind because rows are recycled between the two kinds.
        viewHolder.viewMensagem.setTextColor(mContext.getResources().getColor(botao ? R.color.dashboard_positivo : R.color.texto));
    }

    /** A new template goes after the other templates, before the trailing button rows. */
    public void addMensagem(MensagemChatTemplate objMensagemChatTemplate) {
        // Steps back over the trailing GenericObject rows. Example: three templates and one button
        // (size 4) start at 4; item 3 is a button, so position becomes 3; item 2 is a template, so
        // the loop stops and the new template goes in at 3. An empty list inserts at 0.
        int position = mList.size();
        while (position > 0 && mList.get(position - 1) instanceof GenericObject) position--;
        mList.add(position, objMensagemChatTemplate);
        // Signals a single insertion, so RecyclerView animates the new row and shifts the rows
        // after it.
        notifyItemInserted(position);
    }

    public class ViewHolder extends GenericViewHolder implements View.OnLongClickListener {
        private final TextView viewMensagem;

        public ViewHolder(View itemView) {
            super(itemView);
            viewMensagem = itemView.findViewById(R.id.item_mensagem_chat_template_mensagem);
            // Only the long press is wired here; the tap path comes from GenericViewHolder.
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            MensagemChatTemplateAdapter.this.onClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // The returned boolean tells Android whether the long press was consumed.
            return MensagemChatTemplateAdapter.this.onLongClick(v, getAdapterPosition());
        }
    }
}
