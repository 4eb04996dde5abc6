package co.midalor.sdk;

import java.util.Collections;
import java.util.List;

/**
 * An error reported by the SDK, with the backend's error code where there is one.
 */
public class RaveException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Code of an error that did not come from the backend. */
	public static final int NO_CODE = -1;

	private int errorCode = NO_CODE;

	public RaveException(String message) {
		super(message);
	}

	public RaveException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public RaveException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public static RaveException exception(String message) {
		return new RaveException(message);
	}

	public static RaveException exception(int errorCode, String message) {
		return new RaveException(errorCode, message);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public List<String> getMessages() {
		return Collections.singletonList(getMessage());
	}
}
