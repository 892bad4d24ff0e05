package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.interfaces.Listable;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Field that can't be typed in: a tap opens a list of the items' labels, and the one picked becomes
 * the selected item and the field's text. Only a pick by the user reaches the listener.
 */
public class ClickToSelectEditText<T extends Listable> extends TextInputEditText implements View.OnClickListener {

    public interface OnItemSelectedListener<T> {
        void onItemSelectedListener(T item, int selectedIndex);
    }

    private List<T> mItems = new ArrayList<>();
    private T mSelectedItem;
    private OnItemSelectedListener<T> mOnItemSelectedListener;
    private int mTamanhoSeparador = -1;

    public ClickToSelectEditText(Context context) {
        this(context, null);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.editTextStyle);
    }

    public ClickToSelectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(false);
        setLongClickable(false);
        setCursorVisible(false);
        setOnClickListener(this);
    }

    /** null leaves the list empty; the selection is kept until setSelectedItem changes it. */
    public void setItems(List<T> items) {
        mItems = items == null ? new ArrayList<T>() : items;
    }

    public List<T> getItems() {
        return mItems;
    }

    public T getSelectedItem() {
        return mSelectedItem;
    }

    /** null clears the field. */
    public void setSelectedItem(T item) {
        mSelectedItem = item;
        setText(item == null ? null : item.getLabel());
    }

    /** Selects the item of that id among the items, or clears the field when none has it. */
    public void setSelectedItem(long id) {
        T found = null;
        for (T item : mItems) {
            if (item != null && item.getId() == id) {
                found = item;
                break;
            }
        }
        setSelectedItem(found);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        mOnItemSelectedListener = listener;
    }

    /** Height in dp of the line between the options of the list. */
    public void setTamanhoSeparador(int dp) {
        mTamanhoSeparador = dp;
    }

    @Override
    public void onClick(View v) {
        List<String> labels = new ArrayList<>();
        for (T item : mItems) labels.add(item == null ? "" : item.getLabel());

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getHint())
                .setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels), (d, which) -> {
                    setSelectedItem(mItems.get(which));
                    if (mOnItemSelectedListener != null) mOnItemSelectedListener.onItemSelectedListener(mSelectedItem, which);
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .create();
        if (mTamanhoSeparador >= 0) {
            ListView listView = dialog.getListView();
            listView.setDivider(new ColorDrawable(getResources().getColor(R.color.divider)));
            listView.setDividerHeight(Math.round(mTamanhoSeparador * getResources().getDisplayMetrics().density));
        }
        dialog.show();
    }
}
