package co.midalor.sdk.system.net.action.v2.users;

import android.net.Uri;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.users.pojo.GetUsersResponseEntity;

/**
 * Asks for the users with an email address (an empty list when there is none).
 */
public class CheckUser extends AbsNetworkAction<Void> {

    public CheckUser(String email) {
        super("search?email=" + Uri.encode(email), ActionMethod.GET, GetUsersResponseEntity.class);
    }
}
