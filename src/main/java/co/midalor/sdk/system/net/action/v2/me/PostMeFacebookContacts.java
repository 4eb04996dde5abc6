/*
 * Describes a POST to facebook/contacts whose body carries only the token. Unlike PostContacts it
 * has no source or ids, and MeApiController never sends it on a schedule.
 */
package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.PostMeFacebookContactsResponseEntity;

import java.util.Map;

/**
 * Replaces this user's Facebook contacts with the friends the token sees.
 */
public class PostMeFacebookContacts extends AbsNetworkAction<Map<String, Object>> {

    public PostMeFacebookContacts(String token) {
        super("facebook/contacts", ActionMethod.POST, PostMeFacebookContactsResponseEntity.class);
        initEntity(MeApiController.entity(MeApiController.body("token", token)));
    }
}
