package co.midalor.sdk;

/**
 * Hears the end of an operation; the exception is null on success.
 */
public interface RaveCompletionListener {
	void onComplete(RaveException exception);
}
