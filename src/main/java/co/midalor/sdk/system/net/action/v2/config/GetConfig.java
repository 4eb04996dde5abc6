/*
 * Describes the config request: a GET whose path is the application id itself, with no entity,
 * parsed into the nested Response type.
 */
package co.midalor.sdk.system.net.action.v2.config;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.config.pojo.SdkConfigEntity;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * Asks for an application's config bundle metadata, {"data": {"config": {...}}}; needs no session.
 */
public class GetConfig extends AbsNetworkAction<Void> {

    /**
     * Gives the generic wrapper a concrete class with SdkConfigEntity as its data type, so the
     * class can be passed as the response class.
     */
    public static class Response extends BaseResponseEntity<SdkConfigEntity> {
        private static final long serialVersionUID = 1L;
    }

    public GetConfig(String appUuid) {
        super(appUuid, ActionMethod.GET, Response.class);
    }
}
