/*
 * Provides a fragment base that fires a one-time teardown hook and switches between a data
 * container and an ErrorView for error and empty states. The hook fires from onPause when the
 * fragment is being removed, otherwise from onDestroy, with a shared flag keeping onDestroy from
 * firing it a second time. The show and hide methods need setupErrorView to have run first.
 */
package br.com.wellaren.cluberlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tr.xip.errorview.ErrorView;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    private ErrorView mErrorView;
    private ViewGroup mViewData;
    /**
     * Set once the teardown hook has fired and never cleared, so it only records that the hook
     * already ran.
     */
    private boolean onPause_onDestroy = false;

    /**
     * Subclass hook for teardown work; it is empty here, so overriding it is optional.
     */
    protected void onPause_onDestroy() {

    }

    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal is already known at pause time, so teardown runs early instead of waiting for
        // onDestroy.
        if (isRemoving()) {
            onPause_onDestroy = true;
            onPause_onDestroy();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

            // Example: a removed fragment fires the hook in onPause and sets the flag, so both
            // tests hold here and nothing repeats; a fragment destroyed without being removed
            // fires it here instead.
            if (isRemoving() && onPause_onDestroy) {
                // already handled in onPause()
            } else {
                onPause_onDestroy = true;
                onPause_onDestroy();
            }

    }

    public void setupErrorView(View v, int id) {
        mErrorView = v.findViewById(id);
    }

    /**
     * The data view is optional; with the two-argument overload it stays null and the show and
     * hide methods leave the content visibility alone.
     */
    public void setupErrorView(View v, int id, int idDados) {
        mErrorView = v.findViewById(id);
        mViewData = v.findViewById(idDados);
    }

    public void hideErrorView() {
        if (mViewData != null) {
            mViewData.setVisibility(View.VISIBLE);
        }
        // Throws NullPointerException if setupErrorView was never called, as do the show methods
        // below.
        mErrorView.setVisibility(View.GONE);
        mErrorView.setSubtitle(null);
        mErrorView.setRetryText(null);
    }

    public void showErrorView(String subtitle, ErrorView.RetryListener retryListener) {
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(subtitle);
        mErrorView.setRetryText(R.string.app_error_view_retry);
        mErrorView.setRetryListener(retryListener);
        mErrorView.setRetryVisible(true);
    }

    public void showErrorAlert(Context context, String subtitle, DialogInterface.OnClickListener retryListener) {
        new AlertDialog.Builder(context)
                .setMessage(subtitle)
                .setPositiveButton(R.string.app_error_view_retry, retryListener)
                .setNegativeButton(R.string.app_error_view_retry_no, null)
                .show();
    }

    public void showEmptyView(String subtitle) {
        showEmptyView(subtitle, null, null);
    }

    public void showEmptyView(String subtitle, String retryText, ErrorView.RetryListener retryListener) {
        if (mViewData != null) {
            mViewData.setVisibility(View.GONE);
        }
        mErrorView.setVisibility(View.VISIBLE);
        mErrorView.setSubtitle(subtitle);
        mErrorView.setRetryText(retryText);
        mErrorView.setRetryListener(retryListener);
        // The retry button appears only when a listener is given, so the one-argument overload
        // shows a plain message with no button.
        mErrorView.setRetryVisible(retryListener != null);
    }
}
