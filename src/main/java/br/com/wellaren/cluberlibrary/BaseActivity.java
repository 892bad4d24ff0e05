/*
 * Base activity that gives screens a single teardown hook and a switch between an ErrorView and a
 * data view. onPause and onDestroy share a flag so that onPause_onDestroy runs once: on the first
 * pause while the screen is finishing, or else at destroy. setupErrorView must be called before
 * any show or hide method, because those use the ErrorView without a null check; the data view may
 * be absent.
 */
package br.com.wellaren.cluberlibrary;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tr.xip.errorview.ErrorView;

/**
 * Base activity: runs a teardown hook once when the screen is finishing, toggles an ErrorView
 * against an optional data view and closes the screen from the toolbar's up button.
 */
public class BaseActivity extends AppCompatActivity {
    private ErrorView mErrorView;
    private View mViewData;
    /**
     * Set once the hook has run, so whichever of onPause or onDestroy comes second skips it.
     */
    private boolean onPause_onDestroy = false;

    /**
     * Override for teardown; called at most once per instance, from a lifecycle callback on the UI
     * thread.
     */
    protected void onPause_onDestroy() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that is not a finish, such as going to the background, does not trigger the
        // hook; a finishing screen runs it here, earlier than onDestroy.
        if (isFinishing() && !onPause_onDestroy) {
            onPause_onDestroy = true;
            onPause_onDestroy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a destroy that came without a finishing pause, so the hook also runs when the
        // system recreates the activity, for example on rotation.
        if (!onPause_onDestroy) {
            onPause_onDestroy = true;
            onPause_onDestroy();
        }
    }

    public void setCustomToolbar(int id) {
        Toolbar toolbar = findViewById(id);
        setSupportActionBar(toolbar);
    }

    public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUp, boolean homeButtonEnabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUp);
            actionBar.setHomeButtonEnabled(homeButtonEnabled);
        }
    }

    /**
     * The up button only finishes the screen; subclasses that must act on it (as on back) handle
     * android.R.id.home themselves before calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupErrorView(int id, int idDados) {
        mErrorView = findViewById(id);
        mViewData = findViewById(idDados);
    }

    public void setViewDataVisible(boolean visible) {
        if (mViewData != null) {
            mViewData.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideErrorView() {
        setViewDataVisible(true);
        mErrorView.setVisibility(View.GONE);
        mErrorView.setSubtitle(null);
        mErrorView.setRetryText(null);
    }

    public void showErrorView(String subtitle, ErrorView.RetryListener retryListener) {
        setViewDataVisible(false);
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(subtitle);
        // Unlike showEmptyView, an error always offers retry with the fixed label.
        mErrorView.setRetryText(R.string.app_error_view_retry);
        mErrorView.setRetryListener(retryListener);
        mErrorView.setRetryVisible(true);
    }

    public void showEmptyView(String subtitle) {
        showEmptyView(subtitle, null, null);
    }

    public void showEmptyView(String subtitle, String retryText, ErrorView.RetryListener retryListener) {
        setViewDataVisible(false);
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(subtitle);
        mErrorView.setRetryText(retryText);
        mErrorView.setRetryListener(retryListener);
        // The retry button shows only when a listener is given; showEmptyView(subtitle) passes
        // null, so it hides the button and sets no retry text.
        mErrorView.setRetryVisible(retryListener != null);
    }
}
