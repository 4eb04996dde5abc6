/*
 * Bridges AS3 calls to the MidaLor SDK, its scene pack and the Facebook SDK. getFunctions maps
 * each AS3 function name to an FREFunction inner class. The synchronous ones return AS3 objects or
 * arrays built from RaveUser and RaveContact through addUserProperties and addContactProperties.
 * The asynchronous ones take a callback code and answer later by dispatching a JSON string under
 * that code with dispatchStatusEventAsync. Init has to run before the others, since it initializes
 * the scene pack, registers LoginStatusListener and starts MidaLor with the activity. Most
 * functions catch and log their own exceptions and then return null.
 */
package co.midalor.ane;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.impl.LoginThirdPartyScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.login.FacebookRequestHelper;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveSceneViewManager;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ANECompatContext extends FREContext {

	private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

	/**
	 * Only logs; the SDK is set up by the AS3 init function, not here.
	 */
	public void initContext() {
		ANECompat.log("ANECompatContext initContext");
	}

	@Override
	public void dispose() {
		ANECompat.log("ANECompatContext dispose");
		// dispose sets the shared static reference in ANECompat to null, so code there that reads
		// ANECompat.context sees null once this context is gone.
		ANECompat.context = null;
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// The keys are the exact names AS3 passes to call. Each name gets one instance for the
		// life of the returned map, so repeated calls to the same function share that instance and
		// its m_context and m_callbackCode fields. This is why the async classes copy the code
		// into a final local before registering a listener.
		Map<String, FREFunction> f = new HashMap<String, FREFunction>();
		f.put("init", new Init());
		f.put("setSettingString", new SetSettingString());
		f.put("setSettingBoolean", new SetSettingBoolean());
		f.put("setSettingInteger", new SetSettingInteger());
		f.put("getAccessToken", new GetAccessToken());
		f.put("getCurrentUser", new GetCurrentUser());
		f.put("updateCurrentUser", new UpdateCurrentUser());
		f.put("getUser", new GetUser());
		f.put("updateUser", new UpdateUser());
		f.put("showLoginScene", new ShowLoginScene());
		f.put("showAccountScene", new ShowAccountScene());
		f.put("isLoggedIn", new IsLoggedIn());
		f.put("isLoggedInAsGuest", new IsLoggedInAsGuest());
		f.put("logout", new Logout());
		f.put("loginAsGuest", new LoginAsGuest());
		
		f.put("isProviderReady", new IsProviderReady());
		f.put("checkProviderReadiness", new CheckProviderReadiness());
		f.put("connectToProvider", new ConnectToProvider());
		f.put("loginWithProvider", new LoginWithProvider());
		
		f.put("contactsGetAll", new ContactsGetAll());
		f.put("contactsUpdateAll", new ContactsUpdateAll());
		f.put("contactsGetThisApp", new ContactsGetThisApp());
		f.put("contactsUpdateThisApp", new ContactsUpdateThisApp());
		f.put("contactsGetFacebook", new ContactsGetFacebook());
		f.put("contactsUpdateFacebook", new ContactsUpdateFacebook());
		
		f.put("getExternalContactsFromProvider", new GetExternalContactsFromProvider());
		f.put("getFacebookFriends", new GetFacebookFriends());
		f.put("sendFacebookRequest", new SendFacebookRequest());
		f.put("processIncomingFacebookRequest", new ProcessIncomingFacebookRequest());
		return f;
	}
	
	private final Map<String, Integer> mIdentifiersMap = new HashMap<String, Integer>();

	 /**
	  * Returns an empty array for any resource name, and none of the declared exceptions is
	  * thrown.
	  */
	 public int[] getResourceIds(String resourceName)
			   throws IllegalArgumentException,
			   Resources.NotFoundException,
			   IllegalStateException {
			return new int[0];
	    }

	//
	// onLoginStatusChanged
	//
	private class LoginStatusListener implements RaveLoginStatusListener {
		
		/**
		 * Starts as the code passed to init. After the first status change has been dispatched it
		 * is replaced by "loginStatus", so only the first event uses the init code and all later
		 * ones use the fixed code.
		 */
		private FREContext m_context;
		private String m_callbackCode;
		
		/**
		 * The fixed code that m_callbackCode falls back to after each dispatch.
		 */
		private final String CallbackCode = "loginStatus";
		
		public LoginStatusListener(FREContext ctx, String initCallbackCode) {
			m_context = ctx;
			m_callbackCode = initCallbackCode;
		}

		@Override
		public void onLoginStatusChanged(RaveLoginStatus status, RaveException error) {
			ANECompat.log("onLoginStatusChanged " + status);
			// The result has two keys. error holds the exception message, or null when there was
			// no error, and loggedIn is true only for LOGGED_IN; every other status reports false.
			Map<String,Object> result = new HashMap<String, Object>();
			result.put("error", (error==null) ? null : error.getMessage());
			result.put("loggedIn", (status == RaveLoginStatus.LOGGED_IN));
			// The JSON is built before the branch, so a deferred dispatch still reports the status
			// and error of this change, not of a later one.
			final String resultStr = ANECompat.toJson(result);
			// on login try to update current user if we haven't already done so.
			if (status == RaveLoginStatus.LOGGED_IN && MidaLor.getCurrentUser() == null) {
				// When a login arrives and no current user is cached yet, the event is held back
				// until updateCurrent completes, so the user data is fetched before AS3 hears of
				// the login. The update's own raveError is not added to the result.
				MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException raveError) {
						m_context.dispatchStatusEventAsync(m_callbackCode, resultStr);
						// reset
						m_callbackCode = CallbackCode;
					}
				});
			} else {
				// In this path the event is sent at once: for logout, for other statuses, or for a
				// login when a current user already exists.
				m_context.dispatchStatusEventAsync(m_callbackCode, resultStr);
				// reset
				m_callbackCode = CallbackCode;
			}
		}

	}

	//=============================================================================================================================
	// MARK: AS3 functions
	//=============================================================================================================================

	//
	// init(callbackCode)
	//
	public class Init implements FREFunction {
		/**
		 * args[0] is the callback code for the first login-status event. If it is missing or not a
		 * string, the exception is logged before the listener is registered or MidaLor.onStart
		 * runs.
		 */
		public FREObject call(FREContext ctx, FREObject[] args) {
			ANECompat.log("+++++++++++++++++++++++++ INITIALIZING RAVE SAM ++++++++++++++++++++++");
			try {
				// The scene pack is initialized with the application context, but onStart and the
				// scenes receive the activity itself.
				Context ctxApp = getActivity().getApplicationContext();
				String callbackCode = args[0].getAsString();
	            BigFishScenePack.initializeScenePack(ctxApp);

				// The listener keeps the calling context ctx, so status events go to whatever
				// context made this init call.
				MidaLor.setLoginListener(new LoginStatusListener(ctx, callbackCode));			
                MidaLor.onStart(getActivity());
        
                // create the default rave login scene
                RaveLoginScene loginScene = new RaveLoginScene(getActivity());

			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// setSettingBoolean(settingName, value);
	//
	public class SetSettingBoolean implements FREFunction {
		/**
		 * args[0] is the setting name and args[1] a boolean. If either conversion fails, the
		 * exception is logged and RaveSettings is not touched.
		 */
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				String name = args[0].getAsString();
				boolean value = args[1].getAsBool();
				ANECompat.log("set " + name + " to " + value);
				RaveSettings.set(name, value);
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// setSettingInteger(settingName, value);
	//
	public class SetSettingInteger implements FREFunction {
		/**
		 * Same as SetSettingBoolean, except args[1] is read with getAsInt and the int overload of
		 * RaveSettings.set is used.
		 */
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				String name = args[0].getAsString();
				int value = args[1].getAsInt();
				ANECompat.log("set " + name + " to " + value);
				RaveSettings.set(name, value);
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// setSettingString(settingName, value);
	//
	public class SetSettingString implements FREFunction {
		/**
		 * Same as the other setters, with a string value and the string overload of
		 * RaveSettings.set.
		 */
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				String name = args[0].getAsString();
				String value = args[1].getAsString();
				ANECompat.log("set " + name + " to " + value);
				RaveSettings.set(name, value);
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	/**
	 * Copies a RaveUser onto an AS3 object and returns that same object. A null user leaves the
	 * object unchanged. For a guest only raveId and isGuest are set; the profile fields and
	 * provider ids are added only when the user is not a guest.
	 */
	private FREObject addUserProperties(FREObject user, RaveUser u) throws Exception
	{
		if (u == null) return user;
		user.setProperty("raveId", FREObject.newObject(u.getRaveId()));
		user.setProperty("isGuest", FREObject.newObject(u.isGuest()));
		// Guests carry no profile data here, so AS3 code must check isGuest before it reads
		// displayName or the other fields.
		if (!u.isGuest()) {
			user.setProperty("displayName", FREObject.newObject(u.getDisplayName()));
			user.setProperty("realName", FREObject.newObject(u.getRealName()));
			user.setProperty("username", FREObject.newObject(u.getUsername()));
			user.setProperty("email", FREObject.newObject(u.getEmail()));
			user.setProperty("pictureURL", FREObject.newObject(u.getPictureURL()));
			user.setProperty("facebookId", FREObject.newObject(u.getFacebookId()));
			user.setProperty("googlePlusId", FREObject.newObject(u.getGooglePlusId()));
			user.setProperty("twitterId", FREObject.newObject(u.getTwitterId()));
			user.setProperty("thirdPartyId", FREObject.newObject(u.getThirdPartyId()));
		}
		return user;
	}

	/**
	 * Adds the contact's provider flags onto the given AS3 object and returns it. A null contact
	 * leaves it unchanged.
	 */
	private FREObject addContactProperties(FREObject contact, RaveContact c) throws Exception
	{
		if (c == null) return contact;
		contact.setProperty("isFacebook", FREObject.newObject(c.isFacebook()));
		contact.setProperty("isGooglePlus", FREObject.newObject(c.isGooglePlus()));
		contact.setProperty("isTwitter", FREObject.newObject(c.isTwitter()));
		contact.setProperty("isMidaLor", FREObject.newObject(c.isMidaLor()));
		contact.setProperty("isEmail", FREObject.newObject(c.isEmail()));
		return contact;
	}

	public class GetCurrentUser implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREObject user = null;
			try {
				// When there is no current user, addUserProperties returns the fresh Object
				// untouched, so AS3 gets an empty object rather than null. Null comes back only if
				// an exception was thrown.
				user = addUserProperties(FREObject.newObject("Object", null), MidaLor.getCurrentUser());
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return user;
		}
	}

	//
	// updateCurrentUser(callbackCode); // callback with updated user
	//
	public class UpdateCurrentUser implements FREFunction {

		/**
		 * Set on each call. The listener answers under the code of its own call, copied into
		 * callbackCode, so a second call made before the first completes does not take the
		 * first one's answer. The other callback-based functions here keep the same pair of
		 * fields and copy the code the same way.
		 */
		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();	
				final String callbackCode = m_callbackCode;
				
				MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
					
					@Override
					public void onComplete(RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						// The event carries only an error key, which is null on success. No user
						// data is sent with it.
						result.put("error", (error == null) ? null : error.getMessage());
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}
				});
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// getUser(raveId);
	//
	public class GetUser implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREObject user = null;
			try {
				String raveId = args[0].getAsString();
				// If getUserById returns null, addUserProperties leaves the object empty and AS3
				// receives {}.
				RaveUser u = MidaLor.usersManager.getUserById(raveId);
				user = addUserProperties(FREObject.newObject("Object", null), u);
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return user;
		}
	}

	//
	// updateUser(raveId, callbackCode); // callback with updated user
	//
	public class UpdateUser implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				// The callback code is the second argument and the raveId the first, which is the
				// reverse of where most other functions put the code.
				m_callbackCode = args[1].getAsString();				
				final String callbackCode = m_callbackCode;
				String raveId = args[0].getAsString();
				MidaLor.usersManager.updateUserById(raveId, new RaveCompletionListener() {
					
					@Override
					public void onComplete(RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						result.put("error", (error == null) ? null : error.getMessage());
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}
				});
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}


	//
	// contactsUpdateThisApp(callbackCode);
	//
	public class ContactsUpdateThisApp implements FREFunction {
		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();	
				final String callbackCode = m_callbackCode;
				// Completion carries only an error key. The refreshed list is read afterwards
				// through contactsGetThisApp.
				MidaLor.contactsManager.updateAllUsingThisApplication(new RaveCompletionListener() {
					
					@Override
					public void onComplete(RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						result.put("error", (error==null) ? null : error.getMessage());
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}
				});
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// contactsGetThisApp();
	//
	public class ContactsGetThisApp implements FREFunction {
		
		/**
		 * Reads two lists: contacts using this application, and Facebook contacts. Each app
		 * contact whose raveId also appears in the Facebook list gets isFacebook forced to true,
		 * overriding whatever c.isFacebook() reported. For example, an app contact with raveId "A"
		 * whose own flag is false still reports isFacebook true if a Facebook contact also has
		 * raveId "A". The inner scan makes the cost the product of the two list sizes.
		 */
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREArray friends = null;
			try {
				List<RaveContact> allContacts = MidaLor.contactsManager.getAllUsingThisApplication();
				List<RaveContact> fbContacts = MidaLor.contactsManager.getFacebook();
				
				// The array is sized to the number of app contacts. If a later step throws, the
				// array built so far is still returned, with the remaining slots left unset.
				friends = FREArray.newArray(allContacts.size());
				int index = 0;
				for (RaveContact c : allContacts) {
					FREObject contact = FREObject.newObject("Object", null);
					// add user fields
					addUserProperties(contact, c.getUser());
					// add contact type fields
					addContactProperties(contact, c);
					// set facebook
					for (RaveContact fb : fbContacts) {
						// A contact with a null raveId never matches, so its isFacebook keeps the
						// value from addContactProperties.
						if (c.getRaveId() != null && c.getRaveId().equals(fb.getRaveId())) contact.setProperty("isFacebook", FREObject.newObject(true));
					}
					// add to array
					friends.setObjectAt(index++, contact);
				}
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return friends;
		}
	}

	//
	// contactsUpdateAll(callbackCode);
	//
	public class ContactsUpdateAll implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();	
				final String callbackCode = m_callbackCode;
				// Refreshes every contact; completion carries only an error key, and
				// contactsGetAll reads the result.
				MidaLor.contactsManager.updateAll(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						result.put("error", (error == null) ? null : error.getMessage());
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}
				});
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// contactsGetAll();
	//
	public class ContactsGetAll implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREArray friends = null;
			try {
				// Each element carries the user fields from addUserProperties plus the five
				// provider flags. A contact whose getUser() is null gets only the flags.
				List<RaveContact> allContacts = MidaLor.contactsManager.getAll();
				friends = FREArray.newArray(allContacts.size());
				int index = 0;
				for (RaveContact c : allContacts) {
					FREObject contact = FREObject.newObject("Object", null);
					// add user fields
					addUserProperties(contact, c.getUser());
					// add contact type fields
					addContactProperties(contact, c);
					// add to array
					friends.setObjectAt(index++, contact);
				}
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return friends;
		}
	}

	//
	// contactsUpdateFacebook(callbackCode);
	//
	public class ContactsUpdateFacebook implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();	
				final String callbackCode = m_callbackCode;
				// Refreshes the Facebook contacts; completion carries only an error key, and
				// contactsGetFacebook reads the result.
				MidaLor.contactsManager.updateFacebook(new RaveCompletionListener() {
					
					@Override
					public void onComplete(RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						result.put("error", (error == null) ? null : error.getMessage());
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}
				});
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// contactsGetFacebook();
	//
	public class ContactsGetFacebook implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREArray friends = null;
			try {
				List<RaveContact> allContacts = MidaLor.contactsManager.getFacebook();
				
				int numContacts = allContacts.size();
				friends = FREArray.newArray(numContacts);
				// The index loop fills slot i from element i, so the array order matches the list
				// order returned by getFacebook.
				for (int i = 0; i < numContacts; ++i) {
					FREObject contact = FREObject.newObject("Object", null);
					// add user fields
					addUserProperties(contact, allContacts.get(i).getUser());
					// add contact type fields
					addContactProperties(contact, allContacts.get(i));
					// add to array
					friends.setObjectAt(i, contact);
				}
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return friends;
		}
	}

	//
	// showLoginScene(callbackCode);
	//
	public class ShowLoginScene implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();
				final String callbackCode = m_callbackCode;
				// A new login scene is built for each call, and its listener answers under the
				// code of this call only.
				RaveLoginScene scene = new RaveLoginScene(getActivity());
				scene.setListener(new BigFishSignUpListener() {
					@Override
					public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException error) {
						Map<String,Object> resultMap = new HashMap<String, Object>();						
						resultMap.put("error", (error == null) ? null : error.getMessage());
						// loggedIn is read from the login manager when the scene completes, not
						// from the scene result. A user who closes the scene while already logged
						// in, non-anonymously, therefore gets canceled true and loggedIn true.
						boolean isAnonymous = MidaLor.getManager().getLoginManager().isAnonymous();
						resultMap.put("loggedIn", !isAnonymous);
						resultMap.put("canceled", (result == RaveCallbackResult.RESULT_CANCELED));
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(resultMap));
					}});
				// show only presents the scene; the AS3 answer comes later from onSceneComplete.
				scene.show();
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// showAccountScene(callbackCode);
	//
	public class ShowAccountScene implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;

		public FREObject call(FREContext ctx, FREObject[] args) {
			ANECompat.log("+++++++++++++++++++++++++ ShowAccountScene call ++++++++++++++++++++++");
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();
				final String callbackCode = m_callbackCode;
				
				// This state check only logs; it does not stop the scene from being shown.
				if(MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STARTED){
					ANECompat.log("+++++++++++++++++++++++++ getSceneViewManager().getState() OK ++++++++++++++++++++++");
				} else {
					ANECompat.log("+++++++++++++++++++++++++ getSceneViewManager().getState() FAILED ++++++++++++++++++++++");
				}
				// If assertUsage throws, the catch logs the exception and no scene is shown, so
				// AS3 receives no event for this call.
				MidaLor.getManager().getSceneViewManager().assertUsage();
				
				RaveAccountInfoScene scene = new RaveAccountInfoScene(getActivity());
				scene.setListener(new BigFishSignUpListener() {
					@Override
					public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException error) {
						Map<String,Object> resultMap = new HashMap<String, Object>();						
						resultMap.put("error", (error == null) ? null : error.getMessage());
						// signedOut is always sent as false from this scene; a sign-out would have
						// to be noticed through the login-status events instead.
						resultMap.put("signedOut", false);
						resultMap.put("canceled", (result == RaveCallbackResult.RESULT_CANCELED));
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(resultMap));
					}});
				scene.show();

			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// isLoggedIn();
	//
	public class IsLoggedIn implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREObject result = null;
			try {
				// The result is true only for a logged-in user who is not a guest. A guest session
				// has isLoggedIn true and isLoggedInAsGuest true, so it reports false here.
				boolean isLoggedIn = MidaLor.isLoggedIn();
				if (isLoggedIn) isLoggedIn = !MidaLor.isLoggedInAsGuest();
				result = FREObject.newObject(isLoggedIn);
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return result;
		}
	}

	//
	// isLoggedInAsGuest();
	//
	public class IsLoggedInAsGuest implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREObject result = null;
			try {
				// Reported on its own, so together with isLoggedIn AS3 can tell three states
				// apart: logged out, guest, and full user.
				boolean isGuest = MidaLor.isLoggedInAsGuest();
				result = FREObject.newObject(isGuest);
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return result;
		}
	}

	//
	// logout();
	//
	public class Logout implements FREFunction {
		
		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try{
				m_context = ctx;
				// The callback code is optional. Called with no arguments, the logout still runs
				// but no event is dispatched when it completes.
				m_callbackCode = args.length>0? args[0].getAsString() : null;
				final String callbackCode = m_callbackCode;
				
				MidaLor.logOut(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException error) {
						ANECompat.log("Logout complete");
						// A null code means the caller asked for no answer; the completion is only
						// logged.
						if(null != callbackCode){
							Map<String,Object> result = new HashMap<String, Object>(); 
							result.put("error", (error==null) ? null : error.getMessage());
							m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
						}
					}
				});
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// loginAsGuest(callbackCode);
	//
	public class LoginAsGuest implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;

		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_callbackCode = args[0].getAsString();
				final String callbackCode = m_callbackCode;
				m_context = ctx;
				// make sure AutoGuestLogin is disabled
				if (RaveSettings.getAsBoolean("RaveAutoGuestLogin")) {
					Map<String,Object> result = new HashMap<String, Object>();
					result.put("error", "Cannot login as guest when AutoGuestLogin enabled");
					result.put("loggedIn", MidaLor.isLoggedInAsGuest());
					m_context.dispatchStatusEventAsync(m_callbackCode, ANECompat.toJson(result));
				}
				else {
					// Only the error key is sent on this path. Whether the guest login took effect
					// is read through isLoggedInAsGuest.
					MidaLor.loginAsGuest(new RaveCompletionListener() {
						@Override
						public void onComplete(RaveException error) {
							Map<String,Object> result = new HashMap<String, Object>();
							result.put("error", (error == null) ? null : error.getMessage());
							m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
						}
					});
				}
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// loginWithProvider(provider, callbackCode);
	//
	public class LoginWithProvider implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				// Argument order is provider first and callback code second.
				m_callbackCode = args[1].getAsString();	
				final String callbackCode = m_callbackCode;
				final String provider = args[0].getAsString();
				
				// "BigFish" logs in through the scene pack's third-party scene; any other name
				// goes through MidaLor.loginWith.
				if (provider.equals("BigFish")) {
					LoginThirdPartyScene scene = new LoginThirdPartyScene(getActivity());
					scene.setListener(new BigFishSignUpListener() {
						@Override
						public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException error) {
							Map<String,Object> resultMap = new HashMap<String, Object>();						
							resultMap.put("error", (error == null) ? null : error.getMessage());
							boolean isAnonymous = MidaLor.getManager().getLoginManager().isAnonymous();
							resultMap.put("loggedIn", !isAnonymous);
							resultMap.put("canceled", (result == RaveCallbackResult.RESULT_CANCELED));
							// accountCreated is true only for RESULT_SUCCESSFUL; a cancel or any
							// other result reports false.
							resultMap.put("accountCreated", (result == RaveCallbackResult.RESULT_SUCCESSFUL));
							m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(resultMap));
						}});
					scene.show();
				}
				else {
					// Any name other than "BigFish" is passed straight to the SDK as the provider
					// name.
					MidaLor.loginWith(provider, new MidaLor.RaveLoginListener() {
						@Override
						public void onComplete(boolean loggedIn, RaveException error) {
							ANECompat.log("loginWith "+provider+" "+loggedIn);
							Map<String,Object> result = new HashMap<String, Object>();
							result.put("error", (error==null) ? null : error.getMessage());
							result.put("loggedIn", loggedIn);
							// The JSON is fixed at this point. The readiness and connect steps
							// that follow never change it, so a later connect failure still
							// reports the loggedIn and error values of the login itself.
							final String resultStr = ANECompat.toJson(result);
							ANECompat.log("isReady? "+MidaLor.isProviderReady(provider));
							// if login fails -- send result
							if (loggedIn == false) m_context.dispatchStatusEventAsync(callbackCode, resultStr);
							// otherwise check readiness
							else {
								ANECompat.log("calling checkReadiness");
							    // Only a successful login reaches this step. If the provider is
							    // READY the result is sent at once; otherwise connectTo is tried
							    // first.
							    MidaLor.checkReadinessOf(provider, new LoginProvider.RaveReadinessListener() {
							        @Override
							        public void onComplete(LoginProvider.RaveReadyStatus readyStatus) {
							        	if (readyStatus == LoginProvider.RaveReadyStatus.READY) {
											// readiness check succeeded -- send result
											m_context.dispatchStatusEventAsync(callbackCode, resultStr);
								        }
							        	else {
											// connect to provider
											ANECompat.log("calling connectTo "+provider);
											MidaLor.connectTo(provider, new MidaLor.RaveLoginListener() {
												@Override
												public void onComplete(boolean connected, RaveException error) {
													ANECompat.log("connectTo onComplete "+connected);
													// send result
													m_context.dispatchStatusEventAsync(callbackCode, resultStr);
													// A connect error is only logged; it does not reach
													// AS3.
													if (error != null) ANECompat.log(error);
												}});
								        }
							        }});								
							}
						}
					});
				}
			}
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// isProviderReady(provider);
	//
	public class IsProviderReady implements FREFunction {
		public FREObject call(FREContext ctx, FREObject[] args) {
			try{
				String provider = args[0].getAsString();
				// A synchronous check with no network step. Use checkProviderReadiness for the
				// asynchronous check.
				boolean result = MidaLor.isProviderReady(provider);
				ANECompat.log(">>>>>>>>> IsProviderReady " + provider + " " + result);
				return FREObject.newObject(result);
			} 
			catch (Exception e) {
				ANECompat.log(e);
				// Returns null rather than false on failure, so AS3 may receive null from this
				// call.
				return null;
			}
		}
	}

	//
	// checkProviderReadiness(provider, callbackCode);
	//
	public class CheckProviderReadiness implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try{
				m_context = ctx;
				m_callbackCode = args[1].getAsString();	
				final String callbackCode = m_callbackCode;
				String provider = args[0].getAsString();
				MidaLor.checkReadinessOf(provider, new LoginProvider.RaveReadinessListener() {
					@Override
					public void onComplete(LoginProvider.RaveReadyStatus readyStatus) {
						// send result
						Map<String,Object> result = new HashMap<String, Object>();
						// error is always null here, because the readiness listener supplies no
						// exception.
						result.put("error", null);
						// ready is true only for READY. status carries the enum's string form, for
						// example "READY", and the text "null" if the listener is handed null.
						result.put("ready", (readyStatus == LoginProvider.RaveReadyStatus.READY));
						result.put("status", ""+readyStatus);
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}});
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// connectToProvider(provider, callbackCode);
	//
	public class ConnectToProvider implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				String provider = args[0].getAsString();	
				m_callbackCode = args[1].getAsString();
				final String callbackCode = m_callbackCode;
				m_context = ctx;
				// The result pairs connected with the error message, so AS3 can see a failed
				// connect both ways.
				MidaLor.connectTo(provider, new MidaLor.RaveLoginListener() {
					
					@Override
					public void onComplete(boolean connected, RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						result.put("error", (error==null) ? null : error.getMessage());
						result.put("connected", connected);
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}});
			} catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// getAccessToken(callbackCode)
	//
	public class GetAccessToken implements FREFunction {

		private String m_callbackCode;
		private FREContext m_context;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_callbackCode = args[0].getAsString();
				final String callbackCode = m_callbackCode;
				m_context = ctx;
				// Both keys are always present in the map. accessToken holds whatever the SDK
				// passes, alongside the error message or null.
				MidaLor.usersManager.fetchAccessToken(new AccessTokenListener() {
					@Override
					public void onComplete(String accessToken, RaveException error) {
						Map<String,Object> result = new HashMap<String, Object>();
						result.put("error", (error == null) ? null : error.getMessage());
						result.put("accessToken", accessToken);
						m_context.dispatchStatusEventAsync(callbackCode, ANECompat.toJson(result));
					}});
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// getExternalContactsFromProvider(provider, callbackCode);
	//
	public class GetExternalContactsFromProvider implements FREFunction {

		private String m_callbackCode;
		private FREContext m_context;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				// The provider comes first and the callback code second. A null provider or the
				// word "all" selects fetching from every provider without any readiness check.
				final String provider = args[0].getAsString();	
				m_callbackCode = args[1].getAsString();
				final String callbackCode = m_callbackCode;
				final RaveContactsManager.RaveContactsFilter filter = RaveContactsManager.RaveContactsFilter.INCLUDE_ALL;
				// One listener serves all three paths: all providers, a ready provider, and a
				// provider reached after connectTo.
				final RaveContactsManager.RaveContactsListener listener = new RaveContactsManager.RaveContactsListener() {
					@Override
					public void onComplete(List<RaveContact> contacts, RaveException error) {
						// JSONObject is used here, not ANECompat.toJson. In org.json, putting a
						// null value removes the key, so a successful fetch sends no error key at
						// all, and a contact without a Facebook id has no facebookId key.
						JSONObject result = new JSONObject();
						try {
							result.put("error", (error==null) ? null : error.getMessage());
							JSONArray friends = new JSONArray();
							// If contacts is null, the loop throws and the catch logs it. The
							// event still goes out carrying only the error, if there was one, and
							// no friends key.
							for (RaveContact c : contacts) {
								JSONObject f = new JSONObject();
								// External ids are looked up under the keys "Facebook" and
								// "Google+".
								final String facebookId = c.getExternalIds().get("Facebook");
								final String googlePlusId = c.getExternalIds().get("Google+");
								f.put("displayName", c.getDisplayName());
								f.put("facebookId", facebookId);
								f.put("googlePlusId", googlePlusId);
								// pictureURL is added only when there is a Facebook id, built from
								// that id with the Graph picture path. An id of "123", for
								// example, gives a URL ending in "/123/picture".
								if(facebookId != null) f.put("pictureURL", "http://graph.facebook.com/"+facebookId+"/picture");
								friends.put(f);
							}
							result.put("friends", friends);
						} catch (Exception e2) {
							ANECompat.log(e2);
						}
						m_context.dispatchStatusEventAsync(callbackCode, result.toString());
					}	};	

				if (provider == null || provider.equals("all")) {
					MidaLor.contactsManager.fetchExternalFromAll(filter, listener);
				}
				else {
				    // A named provider is checked for readiness first. When it is not ready,
				    // connectTo runs and the fetch follows whether or not the connect succeeded,
				    // so the listener reports any failure.
				    MidaLor.checkReadinessOf(provider, new LoginProvider.RaveReadinessListener() {
				        @Override
				        public void onComplete(LoginProvider.RaveReadyStatus readyStatus) {
				        	if (readyStatus == LoginProvider.RaveReadyStatus.READY) {
							    MidaLor.contactsManager.fetchExternalFrom(provider, filter, listener);
				        	}
				        	else {
								MidaLor.connectTo(provider, new MidaLor.RaveLoginListener() {
									@Override
									public void onComplete(boolean connected, RaveException error) {
										MidaLor.contactsManager.fetchExternalFrom(provider, filter, listener);
									}});
							}
				        }});
				}
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// getFacebookFriends(callbackCode);
	//
	public class GetFacebookFriends implements FREFunction {

		private String m_callbackCode;
		private FREContext m_context;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			try {
				m_context = ctx;
				m_callbackCode = args[0].getAsString();	
				final String callbackCode = m_callbackCode;
				// "Facebook" serves both as the provider name for readiness, connect and fetch,
				// and as the key into each contact's external ids.
				final String provider = "Facebook";
				final RaveContactsManager.RaveContactsFilter filter = RaveContactsManager.RaveContactsFilter.INCLUDE_ALL;
				final RaveContactsManager.RaveContactsListener listener = new RaveContactsManager.RaveContactsListener() {
					@Override
					public void onComplete(List<RaveContact> contacts, RaveException error) {
						ANECompat.log("GetFacebookFriends onComplete "+contacts+" "+error);
						JSONObject result = new JSONObject();
						try {
							// With org.json, a null error removes the key, so on success the
							// result holds only friends.
							result.put("error", (error==null) ? null : error.getMessage());
							JSONArray friends = new JSONArray();
							for (RaveContact c : contacts) {
								String displayName = c.getDisplayName();
								String facebookId = c.getExternalIds().get(provider);
								JSONObject f = new JSONObject();
								f.put("displayName", displayName);
								f.put("facebookId", facebookId);
								// Unlike GetExternalContactsFromProvider, pictureURL is added for
								// every contact, whatever facebookId holds.
								f.put("pictureURL", "http://graph.facebook.com/"+facebookId+"/picture");
								friends.put(f);
							}
							result.put("friends", friends);
						} 
						catch (Exception e2) {
							ANECompat.log(e2);
						}
						ANECompat.log("RESULT = "+result);
						m_context.dispatchStatusEventAsync(callbackCode, result.toString());
					}};					
			    // Same readiness-then-connect sequence as GetExternalContactsFromProvider; after
			    // connectTo the fetch is made regardless of the outcome.
			    MidaLor.checkReadinessOf(provider, new LoginProvider.RaveReadinessListener() {
			        @Override
			        public void onComplete(LoginProvider.RaveReadyStatus readyStatus) {
			        	if (readyStatus == LoginProvider.RaveReadyStatus.READY) {
							MidaLor.contactsManager.fetchExternalFrom(provider, filter, listener);
						}
						else {
							MidaLor.connectTo(provider, new MidaLor.RaveLoginListener() {
								@Override
								public void onComplete(boolean connected, RaveException error) {
									MidaLor.contactsManager.fetchExternalFrom(provider, filter, listener);
								}});
						}
			        }});
			} 
			catch (Exception e) {
				ANECompat.log(e);
			}
			return null;
		}
	}

	//
	// sendFacebookRequest(fbIds, accessToken, message, callbackCode);
	//
	public class SendFacebookRequest implements FREFunction {

		private String m_callbackCode;
		private FREContext m_context;
		
		public FREObject call(FREContext ctx, FREObject[] args)
		{
			// Set before argument parsing, so the field is already updated even if parsing fails
			// below.
			m_context = ctx;
			String fbUids[] = null;
			String message = "";
			
			try {
				// The callback code is the fourth argument. If any argument fails to convert, the
				// method returns without dispatching, so AS3 gets no event for this call.
				m_callbackCode = args[3].getAsString();	
				String joinedFbUids = args[0].getAsString();
				// access token, not used
				args[1].getAsString();
				message = args[2].getAsString();
				// The ids arrive as one comma-joined string, for example "11,22", which becomes
				// ["11", "22"]. Nothing is trimmed, so "11, 22" keeps a leading space on the
				// second id.
				fbUids = joinedFbUids.split(",");
			}
			catch (Exception e) {
				ANECompat.log(e);
				return null;
			}
			
			final String callbackCode = m_callbackCode;
			// This call sits outside the try block, so an exception thrown by the dialog helper
			// propagates out of call.
			FacebookRequestHelper.showFriendRequestDialog(getActivity(), Arrays.asList(fbUids), message, new WebDialog.OnCompleteListener() {
				public void onComplete(Bundle values, FacebookException error) 
				{
					ANECompat.log("complete request error" + error);
					JSONObject result = new JSONObject();
					try {																	
						boolean isCompleted = false; 
						result.put("error", (error==null) ? null : error.getMessage());
						// isCompleted becomes true only when there was no error and the returned
						// bundle holds a "request" id. A dialog closed without sending has no such
						// id and reports false.
						if (error == null && values != null) {
							String requestId = values.getString("request");
							if( null != requestId){
								isCompleted = true;
								result.put("requestId", requestId);
							}
						}						
						result.put("isCompleted", isCompleted);
					}
					catch (Exception ex2) {
						ANECompat.log(ex2);
					}
					// The event is sent even if building the JSON failed, carrying whatever keys
					// were put before the failure.
					m_context.dispatchStatusEventAsync(callbackCode, result.toString());
				}
			});
			
			return null;
		}
	}

	//
	// processIncomingFacebookRequest(url, callbackCode);
	//	
	public class ProcessIncomingFacebookRequest implements FREFunction {

		private FREContext m_context;
		private String m_callbackCode;
		
		public FREObject call(FREContext ctx, FREObject[] args) {
			ANECompat.log("processIncomingFacebookRequest "+args);
			try{
				m_context = ctx;
				m_callbackCode = args[1].getAsString();	
				final String callbackCode = m_callbackCode;
				String url = args[0].getAsString();
			
				String requestIds[] = null;
				
				ANECompat.log("url = "+url);
				// Example: "x?request_ids=11,22&y=3" splits into "x", "request_ids=11,22" and
				// "y=3". The second part gives ids ["11", "22"], and only "11" is fetched. Parts
				// without exactly one '=' are skipped, and the first request_ids found wins.
				String parts[] = url.split("[?&]");
				// Scans the query parts in order.
				for (String p : parts) {
					String pp[] = p.split("=");
					if(pp.length == 2) {
						if(pp[0].equals("request_ids")) {
							requestIds = pp[1].split(",");
							break;
						}
					}
				}
				// A URL without request ids answers at once with "{}" and makes no Facebook call.
				if (requestIds == null || requestIds.length <= 0) {
					m_context.dispatchStatusEventAsync(m_callbackCode, "{}");
					return null;
				}
				
				// Only the first id is fetched and deleted; any further ids in the list are
				// ignored.
				final String requestID = requestIds[0];
				ANECompat.log("processIncomingFacebookRequest request_id "+requestID);
				
				// getRequestData always connects to Facebook first and hands back null if that
				// fails, which the branch below turns into "{}".
				getRequestData(requestIds[0], new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						ANECompat.log("processIncomingFacebookRequest onComplete "+response);
						// response is null when connecting to Facebook failed
						GraphObject graphObject = (response == null) ? null : response.getGraphObject();
						// A response without a graph object, whether from a failed connect or a
						// Graph error, is answered with "{}".
						if (graphObject != null) {
							JSONObject requestData = graphObject.getInnerJSONObject();
							ANECompat.log("InnerJSONObject = "+requestData.toString());
							// AS3 receives the raw Graph JSON of the request. The request is then
							// deleted, and the delete result is only logged, so a failed delete
							// does not reach AS3.
							m_context.dispatchStatusEventAsync(callbackCode, requestData.toString());
							ANECompat.log("delete request "+requestID);
							deleteRequest(requestID);
						}
						else {
							m_context.dispatchStatusEventAsync(callbackCode, "{}");
						}
					}}); 
				

			} 
			catch (Exception e) {
				ANECompat.log("processIncomingFacebookRequest "+e);
				// The error answer uses the field, not a local copy. If the failure happened
				// before args[1] was read, it holds the code from the previous call, or null on a
				// first call.
				m_context.dispatchStatusEventAsync(m_callbackCode, "{}");
			}
			return null;
		}
		
		/************************************************************************************
		 * deleteRequest
		 * 	Use to delete a facebook request - call when the user has used/seen the request
		 * PARAMS:
		 * 	inRequestId : The request Id string
		 ************************************************************************************/
		public void deleteRequest(String inRequestId)
		{
			// Uses the active session without connecting. It is called only from inside
			// getRequestData's callback, after connectTo has reported success.
			Request request = new Request(Session.getActiveSession(), inRequestId,
	                null, HttpMethod.DELETE, new Request.Callback()
	                {		                   
						@Override
						public void onCompleted(Response response) {
			            	ANECompat.log("delete request complete");
						}
	                });
			// Runs asynchronously; nothing waits for it and its response is only logged.
			Request.executeBatchAsync(request);
		}
		
		
		/************************************************************************************
		 * getRequestData
		 * 	Use to fetch raw data from facebook about a specific request
		 * PARAMS:
		 * 	inRequestId : The request Id string
		 *  requestCallback : A Request.Callback called with the response, or with null if connecting failed
		 ************************************************************************************/
		public void getRequestData(final String inRequestId, final Request.Callback requestCallback)
		{
			// Connects to Facebook on every call before the GET, so the active session used below
			// has gone through a connect attempt.
			MidaLor.connectTo("Facebook", new MidaLor.RaveLoginListener() {
				@Override
				public void onComplete(boolean connected, RaveException e) {
					if (connected) {
						Request request = new Request(Session.getActiveSession(), inRequestId,
				                null, HttpMethod.GET, new Request.Callback()
				                {	
									@Override
									public void onCompleted(Response response) {
										ANECompat.log("FACEBOOK REQUEST COMPLETED " + response);
										// The Graph response is passed through unchanged; the
										// caller decides how to read it.
										requestCallback.onCompleted(response);
									}
				                });
						Request.executeBatchAsync(request);						
					}
					else {
						// A failed connect still calls back, with null, so the caller always
						// receives exactly one answer.
						requestCallback.onCompleted(null);
					}
				}});

		}		
	}

}
