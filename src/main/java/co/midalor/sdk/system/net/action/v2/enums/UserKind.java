package co.midalor.sdk.system.net.action.v2.enums;

/**
 * The role of a user kept in the cache: ACTIVE is the current user.
 */
public enum UserKind {
    ACTIVE
}
