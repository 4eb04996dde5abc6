/*
 * Connects, disconnects and reads third-party accounts through the shared me-manager, registers or
 * signs in through the auth manager, exposes login-provider tokens, and merges the current account
 * into a provider's account. Before each me-manager or auth-manager request, a wrapper callback is
 * installed on that manager; it turns raw results into listener calls and catches anything the
 * listener throws. A merge posts the provider's auth dictionary to /me/merge, and after a
 * successful response it clears the session id and cache and then logs in again through the same
 * provider, so the listener hears the outcome of that login.
 */
package co.midalor.sdk.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.system.IOperationManager;
import co.midalor.sdk.system.RaveSessionManager;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.RaveServerGateway;
import co.midalor.sdk.system.net.action.v2.auth.AuthApiController;
import co.midalor.sdk.system.net.action.v2.me.pojo.ContainerForMeThirdPartyEntity;
import co.midalor.sdk.system.net.action.v2.me.pojo.ContainerForPostThirdPartyResponseEntity;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveAuthenticationManager extends RaveCoreManager {
	private static final String TAG = "RaveAuthenticationManager";
	
	public interface RaveThirdPartyListener {
		public void onComplete(boolean result, String uuid, String thirdPartyId, RaveException e);
	}

	public RaveAuthenticationManager(Context context) {
		super(context);
	}

	/**
	 * The force flag is passed unchanged to connectThirdParty, and the provider name is used again
	 * when the result arrives, to pick that provider's entry out of the response.
	 */
	public void connectWithThirdPartyCredentials(String provider, Object data, boolean force, RaveThirdPartyListener listener) {
		MidaLor.getManager().getMeManager().setOperationCallback(
				createCompletionCallback(provider, listener));
		
		MidaLor.getManager().getMeManager()
			.connectThirdParty(provider, data, force);	
	}

	public void disconnectThirdParty(String provider, RaveCompletionListener listener) {
		MidaLor.getManager().getMeManager().setOperationCallback(
				createCompletionCallback(
						TAG, listener));
		
		MidaLor.getManager().getMeManager()
			.disconnectThirdParty(provider);
	}
	
	/**
	 * The second argument to getMeThirdParty is always null here; the result reaches the listener
	 * through the same wrapper as a connect.
	 */
	public void fetchThirdPartyInfo(String thirdPartyName, RaveThirdPartyListener listener) {
		MidaLor.getManager().getMeManager().setOperationCallback(
				createCompletionCallback(thirdPartyName, listener));
		
		MidaLor.getManager().getMeManager()
			.getMeThirdParty(thirdPartyName, null);
	}

	public void registerWithThirdPartyCredentials(String thirdPartyName, Object data, RaveCompletionListener listener) {
		// The session callback is replaced before the request starts, so only the most recent
		// listener receives the session outcome.
		MidaLor.getManager().getAuthManager().setSessionCallbackListener(
				createSessionsCallback(listener));

		MidaLor.getManager().getAuthManager().registerNewUserUsingThirdPartyService(
				thirdPartyName, data);
	}

	public void signInWithThirdPartyCredentials(String thirdPartyName, Object data, RaveCompletionListener listener) {
		MidaLor.getManager().getAuthManager().setSessionCallbackListener(
				createSessionsCallback(listener));

		// The application ID comes from RaveSettings under the key "RaveApplicationID".
		MidaLor.getManager().getAuthManager().createSessionForThirdPartyService(
				thirdPartyName, data, RaveSettings.get("RaveApplicationID"));
	}

	/**
	 * Wraps a {@link RaveCompletionListener} into a {@link RaveSessionManager.SessionsOperationCallback}
	 */
	private RaveSessionManager.SessionsOperationCallback createSessionsCallback(final RaveCompletionListener listener) {
		// Success reports a null exception and failure builds a RaveException from the code and
		// message; both branches return false once the listener has been called.
		return new RaveSessionManager.SessionsOperationCallback() {
			@Override
			public boolean actionSuccess(RaveSessionManager.SessionState state, Object result) {
				
				try	{
					listener.onComplete(null);
				} catch (Throwable t)	{
					RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
				}
				
				return false;
			}
			@Override
			public boolean actionFailed(RaveSessionManager.SessionState state, String message, int errorCode) {
				try	{
					listener.onComplete(RaveException.exception(errorCode, message));
				} catch (Throwable t)	{
					RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
				}
				
				return false;
			}
		};
	}
	
	/**
	 * The provider string is captured and used to choose which third-party entity to read from
	 * whichever response container arrives.
	 */
	private IOperationManager.IOperationCallback createCompletionCallback(final String provider, final RaveThirdPartyListener listener) {
		return new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int resultCode, Object object) {
				Object result = null;
				User user = null;
				
				boolean notifyListener = false;
				
				// Only the two container types below set notifyListener, so any other result
				// object produces no listener call at all.
				if(object instanceof ContainerForMeThirdPartyEntity) {      
					result = ((ContainerForMeThirdPartyEntity)object).getThirdPartyEntity(provider);
					user = ((ContainerForMeThirdPartyEntity)object).getUser();
					notifyListener = true;
				}
				
				// Handled exactly like the container above, but for the response type of a post.
				if (object instanceof ContainerForPostThirdPartyResponseEntity) {
					result = ((ContainerForPostThirdPartyResponseEntity)object).getThirdPartyEntity(provider);
					user = ((ContainerForPostThirdPartyResponseEntity)object).getUser();
					notifyListener = true;
				}
				
				if (listener != null && notifyListener)	{
					try	{
						boolean success = false;
						// Success is true only when the entity is a Map whose "connected" value is
						// Boolean true; for example, {"connected": true} gives true, while {} or
						// an entity that is not a map gives false.
						if (result instanceof Map<?, ?>) {
							Map<String, Object> docMap = (Map<String, Object>)result;
							
							Object connected = docMap.get("connected");
							if(connected != null)
								success = ((Boolean)connected).booleanValue();
						}
						// The uuid and third-party id come from the user carried in the same
						// container, not from the entity.
						listener.onComplete(success, user.getUuid(), user.getThirdPartyId(), null);
					} catch (Throwable t)	{
						RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
					}
				}
			}

			@Override
			public void error(int errorCode, String errorMsg) {
				// A null listener is skipped; otherwise the listener gets false, null ids and an
				// exception built from the error code and message.
				if(listener != null) {
					try	{
						listener.onComplete(false, null, null, RaveCoreManager.createException(errorCode, errorMsg));
					} catch (Throwable t)	{
						RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
					}
				}
			}
		};
	}
	
	
	
	
	public LoginProvider getLoginProvider(String providerType) {
		return MidaLor.getManager().getLoginProvider(providerType);
	}
	
	public Collection<LoginProvider> getLoginProviders() {
		return MidaLor.getManager().getLoginProviders();
	}
	
	/**
	 * Returns null when no login provider is registered under providerType.
	 */
	public String getToken(String providerType) {
		LoginProvider lp = getLoginProvider(providerType);
		if(lp == null)
			return null;
		
		return lp.getToken();
	}
	
	/**
	 * Same as above, but asks the provider for a specific kind of token.
	 */
	public String getToken(String providerType, LoginProvider.TokenType tokenType) {
		LoginProvider lp = getLoginProvider(providerType);
		if(lp == null)
			return null;
		
		return lp.getToken(tokenType);		
	}
	
	public void mergeAccountWith(final String providerType, final RaveCompletionListener listener) {
		JSONObject meBody = null;
		String authKey = null;
			
		try {
			LoginProvider lp = getLoginProvider(providerType);
			
			// Unregistered providers end the merge here, before any request is built.
			if(lp == null) {
				if(listener != null)
					listener.onComplete(new RaveException("Login provider ["+providerType+"] not registered"));
				
				return;
			}
			
			// A merge needs both the auth key and the dictionary; if either is missing the merge
			// stops.
			if(lp.getRaveAuthKey() == null ||
					lp.getRaveAuthDictionary() == null) {
				if(listener != null)
					listener.onComplete(new RaveException(
							"Login provider ["+providerType+"] does not support merge"));
				
				return;
			}
	
			// The body nests the dictionary under the auth key; for example, key "p" with {token:
			// "x"} gives {"p":{"token":"x"}}.
			meBody = new JSONObject();
			addDeepJSON(meBody, lp.getRaveAuthKey(), lp.getRaveAuthDictionary());
		} catch (JSONException e) {
			// A failure while building the JSON is reported and no request is sent.
			callSafely(TAG, listener, new RaveException(e));
			return;
		}
		
		if (meBody == null)
			callSafely(TAG, listener, new RaveException("Unsupported plugin [" + providerType + "]"));
		else	{
			JsonObjectRequest req = getServerGateway().createJSONPOSTRequest("/me/merge", meBody, new RaveServerGateway.RaveServerJSONResponseHandler() {
			
				@Override
				public void onResponse(JSONObject data, RaveException error) {
					if (error != null)
						callSafely(TAG, listener, error);
					else {
						
						try {
							
							// The response must contain a user object that has a uuid; if either
							// is missing, a JSONException is thrown and reported through the catch
							// below.
							JSONObject user = data.getJSONObject("user");
							String uuid = user.getString("uuid");
							
							RaveLog.d(TAG, "Successfully merged into user " + uuid);
							//Unset the sid so we always force a new sid
							//through login provider connect
							MidaLor.getManager().getMediator().getApiController(AuthApiController.class).setSID(null);
							
							//Next thing to do is to clear cache then do a refresh
							MidaLor.getManager().getLoginManager().clearCache(true);
							
							// The listener receives whatever exception this new login reports, so
							// the merge counts as done only once the login finishes.
							MidaLor.loginWith(providerType, new MidaLor.RaveLoginListener() {
								public void onComplete(boolean isLoggedIn, RaveException e) {
									//This is the result of connecting with the identity provider
									callSafely(TAG, listener, e);
								}
							});
						} catch (JSONException e)	{
							callSafely(TAG, listener, new RaveException(e));
						}
					}
				}
			});
					
			// Nothing reaches the server until the request is queued; the handler above runs
			// later, when the response arrives.
			getServerGateway().queueRequest(req);
		}
	}

	
	/**
	 * Nested Maps become nested JSONObjects and other values are put as-is. For example, key k
	 * with {a: 1, b: {c: 2}} puts k: {"a":1,"b":{"c":2}} into parent.
	 */
	private void addDeepJSON(JSONObject parent, String key, Map<String, ?> map) throws JSONException   {
		// Keys are visited in the map's keySet order, and the recursion goes as deep as the maps
		// are nested; the finished child replaces any value already stored under key in parent.
		JSONObject child = new JSONObject();
		
		for (String rKey : map.keySet()) 
		{
			Object val = map.get(rKey);
			
			if (val instanceof Map<?, ?>)
				addDeepJSON(child, rKey, (Map<String, Object>)val);
			else
				child.put(rKey, val);
		}
		
		parent.put(key, child);
	}	
}
