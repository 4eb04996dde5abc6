package co.midalor.sdk.system.net.action.v2.auth;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * DELETE action closing the session whose SID it is sent with.
 */
public class DeleteSessions extends AbsNetworkAction<Void> {

    private static final String PATH = "sessions";

    public DeleteSessions() {
        super(PATH, ActionMethod.DELETE, BaseResponseEntity.class);
    }
}
