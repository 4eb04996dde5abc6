/*
 * Collects the message, the button text and the click listener through setters. create then turns
 * them into an AlertDialog titled with the localized "Error" string from the asset context. create
 * reads the fields when it is called, so the setters have to run before it.
 */
package co.midalor.bigfishscenepack.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import co.midalor.sdk.RaveAssetsContext;

/**
 * Builds an error alert with one button that runs the given listener.
 */
public class BigFishErrorAlertDialogBuilder {
    private CharSequence message;
    private CharSequence positiveButtonText;
    private DialogInterface.OnClickListener positiveClickListener;

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setPositiveButtonText(CharSequence text) {
        positiveButtonText = text;
    }

    public void setOnPositiveClickListener(DialogInterface.OnClickListener listener) {
        positiveClickListener = listener;
    }

    public Dialog create(Context context) {
        // setCancelable(false) stops back and outside taps from closing the alert, so the button
        // and its listener are the only way out.
        return new AlertDialog.Builder(context)
                .setTitle(RaveAssetsContext.getInstance().getString(context, "Error"))
                .setMessage(message)
                .setPositiveButton(positiveButtonText, positiveClickListener)
                .setCancelable(false)
                .create();
    }
}
