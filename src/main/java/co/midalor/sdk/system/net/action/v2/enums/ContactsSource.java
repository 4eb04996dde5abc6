package co.midalor.sdk.system.net.action.v2.enums;

/**
 * Where posted contacts come from; the lowercase name is the source the backend tags them with
 * (CONTACTS is the phone book).
 */
public enum ContactsSource {
    FACEBOOK, CONTACTS
}
