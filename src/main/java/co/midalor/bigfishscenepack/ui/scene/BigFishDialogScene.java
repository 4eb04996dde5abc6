package co.midalor.bigfishscenepack.ui.scene;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The alert dialogs the scenes of the pack show over themselves.
 */
public class BigFishDialogScene {

    /**
     * Told once when the dialog closes: canceled is false for the OK button, true for the cancel
     * button or back.
     */
    public interface DismissHandler {
        public void onDismiss(boolean canceled);
    }

    /**
     * Shows a dialog with the message, an OK button and, when cancelText is given, a cancel button.
     * title and handler may be null.
     */
    public static Dialog show(Context context, CharSequence title, CharSequence message, CharSequence okText,
                              CharSequence cancelText, final DismissHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissed(handler, false);
            }
        });
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissed(handler, true);
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissed(handler, true);
            }
        });
        return builder.show();
    }

    private static void dismissed(DismissHandler handler, boolean canceled) {
        if (handler != null) {
            handler.onDismiss(canceled);
        }
    }
}
