// Stand-in for the Facebook Android SDK 3.x com.facebook.widget.WebDialog: a Dialog the user sends (send) or cancels.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final Bundle params;
    private final OnCompleteListener listener;

    WebDialog(Context context, Session session, Bundle params, final OnCompleteListener listener) {
        super(context);
        this.session = session;
        this.params = params;
        this.listener = listener;
        // Shows only the message text, where the SDK loads the requests page in a web view; send()
        // stands in for the user's choice.
        TextView text = new TextView(context);
        text.setText(params.getString("message"));
        setContentView(text);
        setOnCancelListener(dialog -> listener.onComplete(null, new FacebookOperationCanceledException("User canceled request")));
    }

    /** The user sends the app request to the given friends, or to the dialog's "to" ones when none are given. */
    public void send(String... to) {
        dismiss();
        // The SDK throws this error when its builder is given a session that is not open; here it
        // reaches the listener only on send.
        if (session == null || !session.isOpened()) {
            listener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
            return;
        }
        if (to.length == 0 && params.getString("to") != null) {
            to = params.getString("to").split(",");
        }
        Bundle values = new Bundle();
        values.putString("request", Request.addAppRequest(params, to));
        for (int i = 0; i < to.length; i++) {
            values.putString("to[" + i + "]", to[i]);
        }
        listener.onComplete(values, null);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }
}
