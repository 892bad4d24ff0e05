/*
 * Keeps the list that RecyclerView rows render and the optional click and long-click listeners.
 * Subclasses supply the view holders, which call onClick and onLongClick with the row's position.
 * The list is held by reference, so the caller's list and the adapter's are the same object. Each
 * edit method changes it, then sends the matching notify call so only the affected rows are
 * redrawn.
 */
package br.com.wellaren.cluberlibrary.generic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list of T. Rows report clicks with onClick/onLongClick, which hand the
 * caller's listeners the position and the item at it.
 */
public abstract class GenericAdapter<T, VH extends GenericViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected List<T> mList;
    protected LayoutInflater mLayoutInflater;
    protected RecyclerViewListenerHack.OnClickListener<T> mOnClickListener;
    protected RecyclerViewListenerHack.OnLongClickListener<T> mOnLongClickListener;

    public GenericAdapter(Context c, List<T> l) {
        this(c, l, null, null);
    }

    public GenericAdapter(Context c, List<T> l, RecyclerViewListenerHack.OnClickListener<T> cl, RecyclerViewListenerHack.OnLongClickListener<T> cll) {
        mContext = c;
        mList = l;
        mLayoutInflater = LayoutInflater.from(c);
        mOnClickListener = cl;
        mOnLongClickListener = cll;
    }

    @Override
    public int getItemCount() {
        // mList must not be null. Every method here reads it without a check.
        return mList.size();
    }

    public List<T> getList() {
        return mList;
    }

    public void setList(List<T> list) {
        mList = list;
        // The whole list is replaced, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void add(T item) {
        mList.add(item);
        // The new item is last, so its position is the new size minus one.
        notifyItemInserted(mList.size() - 1);
    }

    public void addAll(List<T> items) {
        // The start is taken before addAll. With 3 items and 2 added, rows 3 and 4 are announced.
        int start = mList.size();
        mList.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    public void changeItem(int position, T item) {
        mList.set(position, item);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * A position outside the list (-1 while a row is being removed) reaches no listener.
     */
    public void onClick(View v, int position) {
        if (mOnClickListener != null && position >= 0 && position < mList.size()) {
            mOnClickListener.onClickListener(v, position, mList.get(position));
        }
    }

    public boolean onLongClick(View v, int position) {
        // Returns true only when a listener ran, which marks the long press as handled. Otherwise
        // false lets the view treat it as usual.
        if (mOnLongClickListener == null || position < 0 || position >= mList.size()) return false;
        mOnLongClickListener.onLongPressClickListener(v, position, mList.get(position));
        return true;
    }
}
