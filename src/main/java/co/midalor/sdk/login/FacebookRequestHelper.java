/*
 * Shows the Facebook SDK's requests WebDialog for inviting friends, logging in first when needed.
 * Both shorter showFriendRequestDialog overloads pass null for the recipients and the listener and
 * reach the four-argument version. That version shows the dialog at once if the active Session is
 * open. If it isn't, it registers a one-shot listener on the Facebook LoginProvider, starts login,
 * and shows the dialog only after a LOGGED_IN result. showFriendRequestDialogAfterAuth builds the
 * parameter bundle and the dialog.
 */
package co.midalor.sdk.login;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.List;

/**
 * A helper for constructing FB request dialogs.
 */
public class FacebookRequestHelper {
	private static final String TAG = FacebookRequestHelper.class.getSimpleName();

	public static void showFriendRequestDialog(Context ctx, String message) {
		showFriendRequestDialog(ctx, null, message);
	}

	public static void showFriendRequestDialog(Context ctx, List<String> fbUIDs, String message) {
		showFriendRequestDialog(ctx, fbUIDs, message, null);
	}

	public static void showFriendRequestDialog(final Context ctx, final List<String> fbUIDs,
                                               final String message,
                                               final WebDialog.OnCompleteListener onCompleteListener) {
		Session session = Session.getActiveSession();
		// A null session and a closed session are both treated as not logged in.
		if (session == null || !session.isOpened()) {
			// auth:
			final LoginProvider facebookLoginProvider = MidaLor.getManager().getLoginProvider("Facebook");
			facebookLoginProvider.addListener(new LoginProviderCallbackListener() {
                @Override
                public void onProfileRetrieved(LoginProviderProfile profile) {
                }

                @Override
                public void onLoginResult(LoginProvider provider, LoginProvider.LoginResult result, LoginProvider.PostLoginResult postLoginResult) {
                    // The listener removes itself so that later logins don't reopen the dialog.
                    // Progress is dismissed whatever the outcome. Any result other than LOGGED_IN
                    // ends without a dialog and without calling onCompleteListener.
                    facebookLoginProvider.removeListener(this);
                    MidaLor.getProgress().dismiss();
                    if (result == LoginProvider.LoginResult.LOGGED_IN) {
                        showFriendRequestDialogAfterAuth(ctx, fbUIDs, message, onCompleteListener);
                    }
                }
            });
			facebookLoginProvider.login();
		} else {
			showFriendRequestDialogAfterAuth(ctx, fbUIDs, message, onCompleteListener);
		}
	}

	protected static void showFriendRequestDialogAfterAuth(final Context ctx, final List<String> fbUIDs, final String message, final WebDialog.OnCompleteListener onCompleteListener) {
		// Prompt for invitation
		Bundle params = new Bundle();
		// message is passed through RaveAssetsContext.getString before it becomes the dialog text.
		params.putString("message", RaveAssetsContext.getInstance().getString(ctx, message).toString());

		// if recipients are given, add a "to" and make this dialog frictionless:
		if (fbUIDs != null && !fbUIDs.isEmpty()) {
			// For example, ["11","22"] becomes "11,22". With no recipients, the "to" and
			// "frictionless" parameters are left out.
			String uidsString = TextUtils.join(",", fbUIDs);
			Log.v(TAG, "friends uids list " + uidsString);
			params.putString("to", uidsString);
			params.putString("frictionless", "1");
		}

		// A caller-supplied listener replaces the default one, which only logs completion and any
		// localized error message.
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(ctx, Session.getActiveSession(), params)).setOnCompleteListener(onCompleteListener != null ? onCompleteListener : new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values,
                                   FacebookException error) {
				RaveLog.i(TAG, "FB Invite Complete!");
				if (error != null) {
					String localizedMessage = error.getLocalizedMessage();
					if (localizedMessage != null)
						RaveLog.e(TAG, localizedMessage);
				}
			}
		}).build();

		requestsDialog.show();
	}
}
