/*
 * Describes the device request: a POST to the device path with a Device entity, whose reply is
 * parsed as PostDeviceResponseEntity.
 */
package co.midalor.sdk.system.net.action.v2.auth;

import co.midalor.sdk.system.dao.Device;
import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.IAction;
import co.midalor.sdk.system.net.action.v2.auth.pojo.PostDeviceResponseEntity;

/**
 * POST action adding a device to the user of the session.
 */
public class PostDevice extends AbsNetworkAction<Device> {

    private static final String PATH = "device";

    public PostDevice() {
        super(PATH, ActionMethod.POST, PostDeviceResponseEntity.class);
    }

    public static class PostDeviceEntityBuilder extends IAction.RequestEntityBuilder<Device> {

        @Override
        public Device initRequestEntity() {
            return new Device();
        }
    }
}
