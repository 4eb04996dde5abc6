/*
 * Builds an indeterminate ProgressDialog whose title and message are kept as fragment arguments,
 * either as string resource ids or as plain strings under the same two keys. onCreateDialog reads
 * them back through getText, which tells the two forms apart by the stored value's type.
 */
package co.midalor.sdk.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with a title and a message.
 */
public class ProgressBarFragmentDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    public static ProgressBarFragmentDialog getInstance(int titleResId, int messageResId) {
        ProgressBarFragmentDialog dialog = new ProgressBarFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, titleResId);
        args.putInt(MESSAGE, messageResId);
        // Arguments rather than fields, since the framework keeps arguments when it recreates the
        // fragment and calls onCreateDialog again.
        dialog.setArguments(args);
        return dialog;
    }

    public static ProgressBarFragmentDialog getInstance(String title, String message) {
        ProgressBarFragmentDialog dialog = new ProgressBarFragmentDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, since no progress value is ever set.
        dialog.setIndeterminate(true);
        dialog.setTitle(getText(TITLE));
        dialog.setMessage(getText(MESSAGE));
        return dialog;
    }

    /**
     * A string argument, else a string resource argument, else null.
     */
    private CharSequence getText(String key) {
        Object value = getArguments().get(key);
        return value instanceof Integer ? getString((Integer) value) : (CharSequence) value;
    }
}
