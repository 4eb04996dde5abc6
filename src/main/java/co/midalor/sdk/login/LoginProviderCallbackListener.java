package co.midalor.sdk.login;

/**
 * Receives a login provider's login results and retrieved profiles.
 */
public interface LoginProviderCallbackListener {
	public void onLoginResult(LoginProvider provider, LoginProvider.LoginResult loginResult, LoginProvider.PostLoginResult postLoginResult);

	public void onProfileRetrieved(LoginProviderProfile profile);
}
