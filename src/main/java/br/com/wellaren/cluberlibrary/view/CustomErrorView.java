/*
 * Panel-sized error view: the constructor inflates view_custom_error and wires its retry button to
 * whichever RetryListener is set at the moment of the tap. So setRetryListener may be called
 * before or after the view is laid out, and replacing the listener takes effect on the next tap.
 */
package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;

import tr.xip.errorview.ErrorView;

/**
 * Compact error view for a panel inside a screen: a message and a retry button that calls the
 * RetryListener.
 */
public class CustomErrorView extends LinearLayout {

    private final TextView mSubtitle;
    private final Button mRetry;
    private ErrorView.RetryListener mRetryListener;

    public CustomErrorView(Context context) {
        this(context, null);
    }

    public CustomErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_custom_error, this, true);
        mSubtitle = findViewById(R.id.custom_error_view_subtitle);
        mRetry = findViewById(R.id.custom_error_view_retry);
        // The field is read on each click, not captured at construction, so a tap while no
        // listener is set does nothing.
        mRetry.setOnClickListener(v -> {
            if (mRetryListener != null) mRetryListener.onRetry();
        });
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
    }

    /**
     * res is a string resource id, not the text itself.
     */
    public void setRetryText(int res) {
        mRetry.setText(res);
    }

    public void setRetryListener(ErrorView.RetryListener listener) {
        mRetryListener = listener;
    }
}
