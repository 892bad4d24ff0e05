/*
 * RecyclerView adapter that binds each rating to a row with its score on a RatingBar and its
 * comment text. It is built with no listeners, and its ViewHolder forwards clicks to the adapter's
 * onClick with the row's position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;

import java.util.List;

/**
 * Ratings the client received with a comment: the score in stars and the comment.
 */
public class AvaliacaoComentarioAdapter extends GenericAdapter<Avaliacao, AvaliacaoComentarioAdapter.ViewHolder> {

    public AvaliacaoComentarioAdapter(Context c, List<Avaliacao> l) {
        super(c, l);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_avaliacao_comentario, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Avaliacao c = mList.get(position);
        // getNota goes straight to setRating, which takes a float; the bar's star count and step
        // are not set here but by the item layout.
        viewHolder.viewNota.setRating(c.getNota());
        viewHolder.viewComentario.setText(c.getComentario());
    }

    public class ViewHolder extends GenericViewHolder {
        private final RatingBar viewNota;
        private final TextView viewComentario;

        public ViewHolder(View itemView) {
            super(itemView);
            viewNota = itemView.findViewById(R.id.item_avaliacao_comentario_nota);
            viewComentario = itemView.findViewById(R.id.item_avaliacao_comentario_texto);
        }

        @Override
        public void onClick(View v) {
            AvaliacaoComentarioAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
