package co.midalor.sdk.login.twitter;

/**
 * Twitter refused or failed an OAuth step.
 */
public class TwitterError extends RuntimeException {

    public TwitterError(String message, Throwable cause) {
        super(message, cause);
    }
}
