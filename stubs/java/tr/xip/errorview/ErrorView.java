// Stand-in of tr.xip.errorview.ErrorView for this machine: a vertical LinearLayout built in code with a subtitle
// and a retry button that calls the RetryListener; the button shows only while a listener is set.
package tr.xip.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * No title or image is built here, though the library's ErrorView shows both above the subtitle.
 */
public class ErrorView extends LinearLayout {
    private final TextView subtitle;
    private final Button retry;
    private RetryListener retryListener;

    public interface RetryListener {
        void onRetry();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        retry = new Button(context);
        retry.setText("Tentar novamente");
        retry.setVisibility(GONE);
        retry.setOnClickListener(v -> {
            if (retryListener != null) retryListener.onRetry();
        });
        addView(subtitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(retry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    public void setSubtitle(int res) {
        subtitle.setText(res);
    }

    public void setRetryText(String text) {
        retry.setText(text);
    }

    public void setRetryText(int res) {
        retry.setText(res);
    }

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
        setRetryVisible(listener != null);
    }

    public void setRetryVisible(boolean visible) {
        retry.setVisibility(visible ? VISIBLE : GONE);
    }
}
