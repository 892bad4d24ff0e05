/*
 * Holds the callback types that list screens hand to their adapters for taps and long presses on a
 * row, and a factory for the divider those screens add to their RecyclerView.
 */
package br.com.wellaren.cluberlibrary.generic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

/**
 * Listeners that GenericAdapter calls with the clicked row's position and item, and the lists' divider.
 */
public class RecyclerViewListenerHack {

    public interface OnClickListener<T> {
        void onClickListener(View view, int position, T item);
    }

    public interface OnLongClickListener<T> {
        void onLongPressClickListener(View view, int position, T item);
    }

    /**
     * Thin line between rows, inset by insetStartDp and insetEndDp at its two ends.
     */
    public static RecyclerView.ItemDecoration createDivider(Context context, int orientation, int insetStartDp, int insetEndDp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Insets come in dp and become pixels through the screen density, rounded to nearest: 16
        // dp at density 2.0 gives 32 px, and at density 1.5 it gives 24 px.
        int start = Math.round(insetStartDp * density), end = Math.round(insetEndDp * density);
        Drawable line = ContextCompat.getDrawable(context, R.drawable.divider);
        DividerItemDecoration divider = new DividerItemDecoration(context, orientation);
        // In a vertical list the line runs across the row, so the insets go on its left and right.
        // In a horizontal list they go on its top and bottom.
        divider.setDrawable(orientation == DividerItemDecoration.VERTICAL
                ? new InsetDrawable(line, start, 0, end, 0)
                : new InsetDrawable(line, 0, start, 0, end));
        return divider;
    }
}
