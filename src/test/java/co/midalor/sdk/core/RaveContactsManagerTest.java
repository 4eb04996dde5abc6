/*
 * Checks the contacts manager against the rule's server and the device's sources. Server contacts
 * become local only after an update, and their flags come from the source string stored with each
 * link. Phone book addresses are read through the PhoneBook provider and sent as contacts, once
 * directly and once by the timed auto-update. Friends are fetched from the Facebook provider,
 * which is registered in beforeInit together with its settings so it exists when the SDK starts. A
 * server Contact attached to a RaveContact lends it the user's data.
 */
package co.midalor.sdk.core;

import static co.midalor.sdk.core.SdkRule.call;
import static co.midalor.sdk.core.SdkRule.me;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.provider.ContactsContract;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.login.FacebookLoginProvider;
import co.midalor.sdk.system.dao.User;
import co.midalor.sdk.system.net.action.v2.me.pojo.Contact;
import co.midalor.sdk.util.PhoneBookContactsHelper;

import com.facebook.Session;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RaveContactsManagerTest {
	private static final String BOB = "b0b00000000000000000000000000000", DAN = "da400000000000000000000000000000";

	@Rule
	public SdkRule sdk = new SdkRule() {
		@Override
		protected void beforeInit() {
			RaveSettings.set(RaveSettings.Facebook.ApplicationId, "123");
			RaveSettings.set(RaveSettings.Facebook.ReadPermissions, "email");
			MidaLor.addLoginProvider(new FacebookLoginProvider(context()));
		}
	};

	/**
	 * A sorted string of id and flags for each contact lets one set comparison check ids and
	 * sources together, whatever the list order.
	 */
	private static Set<String> ids(List<RaveContact> contacts) {
		Set<String> ids = new TreeSet<String>();
		for (RaveContact c : contacts) {
			ids.add(c.getRaveId() + (c.isEmail() ? " email" : "") + (c.isFacebook() ? " facebook" : ""));
		}
		return ids;
	}

	@Test
	public void contactsAreUpdatedAndRead() throws Exception {
		RaveContactsManager contacts = MidaLor.contactsManager;
		sdk.addUser(BOB, "bob@example.com", SdkRule.APP, "");
		sdk.addUser(DAN, "dan@example.com", "fedcba9876543210fedcba9876543210", "");
		// The source string decides the flags: contacts yields an email contact and facebook a
		// Facebook one.
		sdk.server.addContact(me(), BOB, "contacts");
		sdk.server.addContact(me(), DAN, "facebook");
		// Nothing is local until an update runs.
		assertTrue(contacts.getAll().isEmpty());

		call(l -> contacts.updateAll(l));
		assertEquals(Set.of(BOB + " email", DAN + " facebook"), ids(contacts.getAll()));
		// DAN was added under another application id, so only BOB is in the this-application list.
		call(l -> contacts.updateAllUsingThisApplication(l));
		assertEquals(Set.of(BOB + " email"), ids(contacts.getAllUsingThisApplication()));
		// A Facebook link added for BOB merges both flags into one contact.
		sdk.server.addContact(me(), BOB, "facebook");
		call(l -> contacts.updateFacebook(l));
		assertEquals(Set.of(BOB + " email facebook", DAN + " facebook"), ids(contacts.getFacebook()));
	}

	@Test
	public void phoneBookAddressesBecomeContacts() throws Exception {
		// Registering PhoneBook under the contacts authority makes the helper's query read its
		// list.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.emails.clear();
		PhoneBook.emails.add("bob@example.com");
		PhoneBook.emails.add("stranger@example.com");
		sdk.addUser(BOB, "bob@example.com", SdkRule.APP, "");
		sdk.addUser(DAN, "dan@example.com", SdkRule.APP, "");

		// as the find-friends scene does: query, read, send
		SdkRule.Got<Object> sent = new SdkRule.Got<Object>();
		PhoneBookContactsHelper.queryPhoneBookContacts(new AsyncQueryHandler(SdkRule.context().getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				MidaLor.contactsManager.addPhoneBookContactsByEmail(PhoneBookContactsHelper.parseContactsCursor(cursor),
						e -> sent.set(null, e));
			}
		});
		sent.await();
		// Only the address of a registered user becomes a contact, with source contacts; the
		// unknown address is dropped.
		assertEquals(Set.of(BOB), sdk.server.getContacts(me()).keySet());
		assertEquals(Set.of("contacts"), sdk.server.getContacts(me()).get(BOB));

		// kept up to date while connected
		RaveSettings.set(RaveSettings.General.PhoneContactsUpdateInterval, "3600");
		// The phone book must be marked connected for the current user before auto-update is
		// turned on.
		PhoneBookContactsHelper.setPhoneBookConnected(me(), true);
		MidaLor.contactsManager.setPhoneBookAutoUpdate(true);
		PhoneBook.emails.add("dan@example.com");
		ShadowLooper.idleMainLooper(3601, TimeUnit.SECONDS);
		SdkRule.waitFor(() -> sdk.server.getContacts(me()).containsKey(DAN));
	}

	@Test
	public void externalContactMatchedToAUserTakesItsData() {
		// setContactData makes the RaveContact take the uuid and third-party source of the server
		// Contact's user.
		Contact dan = new Contact();
		dan.user = new User();
		dan.user.setUuid(DAN);
		dan.user.setThirdPartySource("bigfish");
		RaveContact contact = new RaveContact("Facebook", "200", "Dan", null);
		contact.setContactData(dan);
		assertEquals(DAN, contact.getRaveId());
		assertEquals("bigfish", contact.getThirdPartySource());
	}

	@Test
	public void externalContactsComeFromTheProviders() throws Exception {
		// The arguments pair ids with names, as the later check for "200 Dan" and "300 Eve" shows;
		// fb-token is the token the server's friend list is keyed by.
		Session.signIn("100", "Ann", "fb-token", "200", "Dan", "300", "Eve");
		sdk.server.addFacebookFriends("fb-token", "200", "300");
		// send acts as the new DAN user and links its account to Facebook id 200, so one friend is
		// a registered user.
		sdk.send(sdk.addUser(DAN, "dan@example.com", SdkRule.APP, ""), "POST", "/me/facebook", "{\"facebook\":{\"token\":\"200\"}}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MidaLor.onStart(activity);
		SdkRule.Got<Boolean> login = new SdkRule.Got<Boolean>();
		MidaLor.loginWith("Facebook", (loggedIn, e) -> login.set(loggedIn, e));
		assertTrue(login.await());
		// Logging in adds the friend who is a registered user as a contact; wait until the server
		// has the contact.
		SdkRule.waitFor(() -> sdk.server.getContacts(me()).containsKey(DAN));

		SdkRule.Got<List<RaveContact>> one = new SdkRule.Got<List<RaveContact>>();
		MidaLor.contactsManager.fetchExternalFrom("Facebook", RaveContactsManager.RaveContactsFilter.INCLUDE_ALL, (c, e) -> one.set(c, e));
		SdkRule.Got<List<RaveContact>> all = new SdkRule.Got<List<RaveContact>>();
		MidaLor.contactsManager.fetchExternalFromAll(RaveContactsManager.RaveContactsFilter.INCLUDE_ALL, (c, e) -> all.set(c, e));
		// The single-source fetch and the all-source fetch must both return both friends,
		// registered or not, with their Facebook ids and names.
		for (List<RaveContact> found : List.of(one.await(), all.await())) {
			Set<String> names = new TreeSet<String>();
			for (RaveContact c : found) {
				names.add(c.getExternalIds().get("Facebook") + " " + c.getDisplayName());
			}
			assertEquals(Set.of("200 Dan", "300 Eve"), names);
		}
		SdkRule.Got<List<RaveContact>> none = new SdkRule.Got<List<RaveContact>>();
		MidaLor.contactsManager.fetchExternalFrom("Twitter", RaveContactsManager.RaveContactsFilter.INCLUDE_ALL, (c, e) -> none.set(c, e));
		// The wait is on called rather than await, because this listener is expected to receive an
		// error.
		SdkRule.waitFor(() -> none.called);
		assertNotNull(none.error);
	}
}
