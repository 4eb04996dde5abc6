package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Base of the feature managers: the context they were made with, the server gateway, and the
 * helpers that hand operation results to listeners. Exceptions thrown by a listener are logged
 * and swallowed.
 */
public abstract class RaveCoreManager {
	/** Error code of a request that was queued because there is no network. */
	private static final int ERROR_NO_NETWORK = 205;

	private final Context context;

	public RaveCoreManager(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	protected RaveServerGateway getServerGateway() {
		return MidaLor.getManager().getServerGateway();
	}

	/**
	 * Code 205 (no network) gives a RaveNoNetworkException; any other code a RaveException
	 * carrying it.
	 */
	public static RaveException createException(int code, String message) {
		if (code == ERROR_NO_NETWORK) {
			return new RaveNoNetworkException(message);
		}
		return RaveException.exception(code, message);
	}

	/**
	 * The result object is ignored: success reaches the listener as a null exception.
	 */
	protected IOperationManager.IOperationCallback createCompletionCallback(final String tag,
			final RaveCompletionListener listener) {
		return new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int resultCode, Object object) {
				callSafely(tag, listener, null);
			}

			@Override
			public void error(int resultCode, String message) {
				callSafely(tag, listener, createException(resultCode, message));
			}
		};
	}

	/**
	 * Sends a JSON request with the given Volley method (e.g. 2 = PUT) and reports only success or
	 * the gateway's error.
	 */
	protected void sendSimpleJSONRequest(int method, String path, JSONObject body, final String tag,
			final RaveCompletionListener listener) {
		getServerGateway().queueRequest(getServerGateway().createJSONRequest(method, path, body,
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject data, RaveException error) {
						callSafely(tag, listener, error);
					}
				}));
	}

	protected void callSafely(String tag, RaveCompletionListener listener, RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(e);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, RaveUsersManager.RaveUsersListener listener, List<RaveUser> users,
			RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(users, e);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}

	protected void callSafely(String tag, List<RaveSharingManager.RaveShareRequest> requests,
			RaveSharingManager.RaveShareRequestsListener listener, RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(requests, e);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}
}
