/*
 * Content provider for tests that answers every query with a cursor of one Email.DATA column, one
 * row for each entry of the static emails list, whatever the URI, projection or selection. Writes
 * change nothing. Tests clear and fill emails before querying, because the static list outlives a
 * test.
 */
package co.midalor.sdk.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts provider for tests: the e-mail addresses of the phone book. */
public class PhoneBook extends ContentProvider {
	public static final List<String> emails = new ArrayList<String>();

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {Email.DATA});
		for (String email : emails) {
			cursor.addRow(new Object[] {email});
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
