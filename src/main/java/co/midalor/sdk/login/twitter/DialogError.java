package co.midalor.sdk.login.twitter;

/**
 * The Twitter sign-in page failed to load in the dialog.
 */
public class DialogError extends Throwable {

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message + " (" + errorCode + ") loading " + failingUrl);
    }
}
