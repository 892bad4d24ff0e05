/*
 * Caps the measured height by rewriting the height spec before ScrollView measures; setMaxHeight
 * asks for a new layout, so the cap applies at once.
 */
package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that grows with its content up to maxHeight pixels and scrolls past it (0: no limit).
 */
public class ScrollViewWithMaxHeight extends ScrollView {

    private int mMaxHeight;

    public ScrollViewWithMaxHeight(Context context) {
        super(context);
    }

    public ScrollViewWithMaxHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A parent that offers no limit, or more than the cap, gets AT_MOST cap instead. For
        // example, 800 offered with a cap of 500 measures at most 500, while a smaller spec passes
        // through unchanged.
        if (mMaxHeight > 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getSize(heightMeasureSpec) > mMaxHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
