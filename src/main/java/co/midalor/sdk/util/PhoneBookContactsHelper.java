package co.midalor.sdk.util;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import co.midalor.sdk.MidaLor;

import java.util.ArrayList;

/**
 * The phone book's e-mail addresses (Android's contacts provider), and whether each Rave user
 * has connected the phone book.
 */
public class PhoneBookContactsHelper {
	private static final String PREFS = "phonebook_connected";
	private static final String[] PROJECTION = { Email.DATA };

	public static boolean isPhoneBookConnected(String raveId) {
		return prefs().getBoolean(raveId, false);
	}

	public static void setPhoneBookConnected(String raveId, boolean connected) {
		prefs().edit().putBoolean(raveId, connected).commit();
	}

	/**
	 * Starts a query of every e-mail address; the handler's onQueryComplete gets the cursor for
	 * parseContactsCursor.
	 */
	public static void queryPhoneBookContacts(AsyncQueryHandler handler) {
		handler.startQuery(0, null, Email.CONTENT_URI, PROJECTION, null, null, null);
	}

	/**
	 * Reads and closes a cursor of queryPhoneBookContacts; a null cursor gives an empty list.
	 */
	public static ArrayList<String> parseContactsCursor(Cursor cursor) {
		ArrayList<String> emails = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				emails.add(cursor.getString(cursor.getColumnIndexOrThrow(Email.DATA)));
			}
			cursor.close();
		}
		return emails;
	}

	/**
	 * Adds the phone book's e-mail addresses as contacts of the current user, if it has any.
	 */
	public static void sendPhoneBookContacts() {
		ArrayList<String> emails = parseContactsCursor(context().getContentResolver()
				.query(Email.CONTENT_URI, PROJECTION, null, null, null));
		if (emails.size() > 0) {
			MidaLor.contactsManager.addPhoneBookContactsByEmail(emails, null);
		}
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static Context context() {
		return MidaLor.getManager().getApplicationContext();
	}
}
