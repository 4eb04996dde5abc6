/*
 * Receives an access token, or the error raised while getting one.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveException;

public interface AccessTokenListener {
	void onComplete(String accessToken, RaveException error);
}
