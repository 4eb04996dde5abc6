package co.midalor.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.system.net.RaveServerGateway;
import co.midalor.sdk.system.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.system.net.controllers.AbsApiController;
import co.midalor.sdk.util.PhoneBookContactsHelper;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current user's contacts. The update* methods fetch them from the server, the get* methods
 * read what the last update of the same Rave id kept. External contacts come straight from the
 * login providers; the phone book's e-mail addresses are added on the server.
 */
public class RaveContactsManager extends RaveCoreManager {
	protected static final String TAG = "RaveContactsManager";
	private static final String PATH_CONTACTS = "/me/contacts";
	private static final String PATH_APPLICATION_CONTACTS = "/me/application/contacts";
	private static final String PATH_CONTACTS_EMAILS = "/me/contacts/emails";

	/** Contact lists by path + Rave id, so a user never reads another's. */
	private final Map<String, List<RaveContact>> cache = new HashMap<String, List<RaveContact>>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable phoneBookUpdate = new Runnable() {
		@Override
		public void run() {
			if (PhoneBookContactsHelper.isPhoneBookConnected(raveId())) {
				PhoneBookContactsHelper.sendPhoneBookContacts();
			}
			schedulePhoneBookUpdate();
		}
	};

	public RaveContactsManager(Context context) {
		super(context);
	}

	/**
	 * Which of the contacts fetched from providers to keep; INCLUDE_ALL keeps every one.
	 */
	public enum RaveContactsFilter {
		INCLUDE_ALL
	}

	public interface RaveContactsListener {
		void onComplete(List<RaveContact> contacts, RaveException e);
	}

	public void updateAll(RaveCompletionListener listener) {
		update(PATH_CONTACTS, listener);
	}

	public void updateAllUsingThisApplication(RaveCompletionListener listener) {
		update(PATH_APPLICATION_CONTACTS, listener);
	}

	/**
	 * Facebook contacts are the contacts tagged "facebook", so this refreshes all contacts.
	 */
	public void updateFacebook(RaveCompletionListener listener) {
		update(PATH_CONTACTS, listener);
	}

	/** Never null; empty until updateAll has succeeded for the current user. */
	public List<RaveContact> getAll() {
		return get(PATH_CONTACTS);
	}

	public List<RaveContact> getAllUsingThisApplication() {
		return get(PATH_APPLICATION_CONTACTS);
	}

	public List<RaveContact> getFacebook() {
		List<RaveContact> facebook = new ArrayList<RaveContact>();
		for (RaveContact c : get(PATH_CONTACTS)) {
			if (c.isFacebook()) {
				facebook.add(c);
			}
		}
		return facebook;
	}

	/**
	 * Asks one provider for its contacts; the listener gets them, or null and an exception.
	 */
	public void fetchExternalFrom(String providerType, RaveContactsFilter filter, RaveContactsListener listener) {
		LoginProvider provider = MidaLor.getManager().getLoginProvider(providerType);
		if (provider == null || !provider.supportsContactsQuery()) {
			callSafely(TAG, listener, null, new RaveException("Provider [" + providerType + "] not available"));
		} else {
			provider.fetchContacts(listener);
		}
	}

	/**
	 * Asks every ready provider that can list contacts and calls the listener once, with all the
	 * contacts fetched and the last provider error, if any.
	 */
	public void fetchExternalFromAll(RaveContactsFilter filter, final RaveContactsListener listener) {
		final List<LoginProvider> providers = new ArrayList<LoginProvider>();
		for (LoginProvider p : MidaLor.getManager().getLoginProviders()) {
			if (p.isReady() && p.supportsContactsQuery()) {
				providers.add(p);
			}
		}
		final List<RaveContact> all = new ArrayList<RaveContact>();
		if (providers.isEmpty()) {
			callSafely(TAG, listener, all, null);
		}
		RaveContactsListener collector = new RaveContactsListener() {
			private int pending = providers.size();
			private RaveException error;

			@Override
			public void onComplete(List<RaveContact> contacts, RaveException e) {
				if (contacts != null) {
					all.addAll(contacts);
				}
				if (e != null) {
					error = e;
				}
				if (--pending == 0) {
					callSafely(TAG, listener, all, error);
				}
			}
		};
		for (LoginProvider p : providers) {
			p.fetchContacts(collector);
		}
	}

	/**
	 * The server adds the users with these e-mail addresses as contacts tagged "contacts".
	 */
	public void addPhoneBookContactsByEmail(List<String> emails, final RaveCompletionListener listener) {
		JSONObject body = new JSONObject(Collections.singletonMap("emails", new JSONArray(emails)));
		getServerGateway().queueRequest(getServerGateway().createJSONPOSTRequest(PATH_CONTACTS_EMAILS, body,
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject data, RaveException error) {
						callSafely(TAG, listener, error);
					}
				}));
	}

	/**
	 * On: the phone book is sent again every General.PhoneContactsUpdateInterval seconds (0 = never)
	 * while it is connected for the current user. Off: no more sends.
	 */
	public void setPhoneBookAutoUpdate(boolean autoUpdate) {
		handler.removeCallbacks(phoneBookUpdate);
		if (autoUpdate) {
			schedulePhoneBookUpdate();
		}
	}

	private void schedulePhoneBookUpdate() {
		int seconds = RaveSettings.getAsInteger(RaveSettings.General.PhoneContactsUpdateInterval);
		if (seconds > 0) {
			handler.postDelayed(phoneBookUpdate, seconds * 1000L);
		}
	}

	private void update(final String path, final RaveCompletionListener listener) {
		final String key = path + raveId();
		getServerGateway().queueRequest(getServerGateway().createJSONGETRequest(path, null,
				new RaveServerGateway.RaveServerJSONResponseHandler() {
					@Override
					public void onResponse(JSONObject data, RaveException error) {
						if (error == null) {
							try {
								List<RaveContact> contacts = new ArrayList<RaveContact>();
								for (Contact c : AbsApiController.MAPPER.readValue(data.getJSONArray("contacts").toString(), Contact[].class)) {
									contacts.add(new RaveContact(c));
								}
								cache.put(key, contacts);
							} catch (Exception e) {
								error = new RaveException(e);
							}
						}
						callSafely(TAG, listener, error);
					}
				}));
	}

	private List<RaveContact> get(String path) {
		List<RaveContact> contacts = cache.get(path + raveId());
		return contacts == null ? new ArrayList<RaveContact>() : new ArrayList<RaveContact>(contacts);
	}

	private static String raveId() {
		return MidaLor.getManager().getLoginManager().getCachedRaveID();
	}

	protected void callSafely(String tag, RaveContactsListener listener, List<RaveContact> contacts, RaveException e) {
		if (listener != null) {
			try {
				listener.onComplete(contacts, e);
			} catch (Throwable t) {
				RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}
}
