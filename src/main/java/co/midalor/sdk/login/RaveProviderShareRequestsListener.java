package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Told the request ids and recipient ids of a share sent through a login provider.
 */
public interface RaveProviderShareRequestsListener {
	public void onComplete(List<String> requestIds, List<String> userIds, RaveException exception);
}
