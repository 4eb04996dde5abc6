package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetUsersByAppUuidResponseEntity;

/**
 * Asks for random users of an application (this one when appUuid is null).
 */
public class GetMeUsersByAppUuid extends AbsNetworkAction<Void> {

    public GetMeUsersByAppUuid(String appUuid, boolean nonFriendsOnly, int limit) {
        super("application/users?limit=" + limit + "&non_friends=" + nonFriendsOnly + (appUuid == null ? "" : "&app_uuid=" + appUuid), ActionMethod.GET, GetUsersByAppUuidResponseEntity.class);
    }
}
