/*
 * Base class for support-library fragments that inflate a layout, hand it to subclass hooks and
 * talk to an IGGActivity host. The order is fixed: onCreateView inflates through onInflateView,
 * stores pLayout and calls initLayout, then onActivityCreated sets pActivity, calls initContent
 * and skins pLayout. Dialog show and dismiss are queued on one handler, so they run in call order.
 * Top-level fragments register as current on resume, and the soft keyboard is hidden on pause.
 */
package co.midalor.sdk.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import co.midalor.sdk.system.RaveSystemManager;
import co.midalor.sdk.ui.IGGActivity;
import co.midalor.sdk.ui.dialog.ProgressBarFragmentDialog;

public abstract class AbsGorillaGraphFragment extends Fragment implements IGGActivity.IClickable {

    /**
     * Built with the looper of the thread that constructs the fragment; every postToUiThread call
     * queues on it.
     */
    private Handler handler = new Handler();

    protected static final String ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG";

    protected static final String PROGRESS_BAR_DIALOG_TAG = "PROGRESS_BAR_DIALOG_TAG";

    protected View pLayout;

    protected IGGActivity pActivity;

    protected abstract int getLayoutId();

    protected abstract void initLayout(View view);

    protected abstract void initContent(Bundle savedInstanceState);

    protected View.OnClickListener pOnBackButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses may override onInflateView; the default inflates getLayoutId without
        // attaching, because the fragment manager adds the returned view to the container.
        View view = onInflateView(inflater, container, savedInstanceState);
        pLayout = view;
        initLayout(view);
        return view;
    }

    protected View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pActivity is null until this cast, so getGorillaGraphManager works only from here on; a
        // host that is not an IGGActivity throws ClassCastException.
        pActivity = (IGGActivity) getActivity();
        initContent(savedInstanceState);
        // Skinning runs after initContent, so it sees the layout as initContent left it.
        pActivity.applySkinningForLayout(pLayout);
    }
    
    protected RaveSystemManager getGorillaGraphManager() {
        return pActivity.getGorilleGraphManager();
    }
    
    /**
     * Being static, this returns "AbsGorillaGraphFragment" even when reached through a subclass
     * name.
     */
    public static String getFragmentTag() {
        return AbsGorillaGraphFragment.class.getSimpleName();
    }

    /**
     * Empty default for IClickable; subclasses override it when they need clicks.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // A nested step stays inside the current fragment, whose child back stack it is on
        if (getParentFragment() == null)
            pActivity.getGorilleGraphManager().getUiManager().setCurrentFragment(this);
    }

    protected void showDialog(final DialogFragment dFragment, final String tag) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                dFragment.show(getFragmentManager(), tag);
            }
        });
    }

    protected void dismissDialog(final String tag) {
        // The lookup runs on the handler too, after a show() queued before it and its transaction,
        // so that dialog is found and dismissed.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                // Commits pending transactions, such as the one a queued show() started, so the
                // tag lookup can see the dialog.
                getFragmentManager().executePendingTransactions();
                Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                // A tag never shown gives null and nothing happens; a non-dialog fragment with the
                // same tag is left alone.
                if (fragment != null && fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        });
    }

    protected void showProgressDialog(int titleId, int messageId) {
        ProgressBarFragmentDialog dialog = ProgressBarFragmentDialog.getInstance(titleId, messageId);
        // Both overloads share one tag, so dismissDialog(PROGRESS_BAR_DIALOG_TAG) closes either.
        showDialog(dialog, PROGRESS_BAR_DIALOG_TAG);
    }

    protected void showProgressDialog(String title, String message) {
        ProgressBarFragmentDialog dialog = ProgressBarFragmentDialog.getInstance(title, message);
        showDialog(dialog, PROGRESS_BAR_DIALOG_TAG);
    }

    protected void postToUiThread(Runnable action) {
        handler.post(action);
    }

    protected boolean checkIsLoaderAlreadyStart(int loaderId) {
        boolean started = false;
        // Returns false when no loader is running or the id is unknown; true only if that loader
        // exists and reports started.
        if (getLoaderManager().hasRunningLoaders()) {
            Loader<?> loader = getLoaderManager().getLoader(loaderId);
            if (loader != null) {
                started = loader.isStarted();
            }
        }
        return started;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide the soft keyboard when leaving the fragment
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the content view, with flags 0, to hide the keyboard.
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content)
                .getWindowToken(), 0);
    }

}
