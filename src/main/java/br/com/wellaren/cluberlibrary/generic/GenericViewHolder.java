package br.com.wellaren.cluberlibrary.generic;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a GenericAdapter. A tap on the row itself comes to onClick; subclasses pass it on to their
 * adapter's onClick(View, int), and wire their own child views to it as needed.
 */
public abstract class GenericViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public GenericViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }
}
