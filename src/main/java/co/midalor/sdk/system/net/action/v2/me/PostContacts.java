/*
 * Describes a POST to contacts whose body holds the lowercase source name, plus the ids and token
 * when they are not null. It also records whether the source was Facebook, so that MeApiController
 * can pick its repeat id.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

import java.util.List;
import java.util.Map;

/**
 * Adds this user's contacts from a source, optionally with their ids and the source's token.
 */
public class PostContacts extends AbsNetworkAction<Map<String, Object>> {

    private boolean facebook;

    public PostContacts(ContactsSource source, List<String> ids, String token) {
        super("contacts", ActionMethod.POST, BaseResponseEntity.class);
        // With source CONTACTS and both ids and token null, the body is just {"source":
        // "contacts"}.
        initEntity(MeApiController.entity(MeApiController.body("source", source.name().toLowerCase(), "ids", ids, "token", token)));
        facebook = source == ContactsSource.FACEBOOK;
    }

    public boolean isFacebook() {
        return facebook;
    }
}
