package co.midalor.sdk.system.net.action.v2.enums;

/**
 * The provider a user registers or opens a session with; the lowercase name is its path segment.
 */
public enum EnterType {
    FACEBOOK, GPLUS, TWITTER
}
