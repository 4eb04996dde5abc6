/*
 * Requests the application's config through the config API controller and tells a listener only
 * whether it succeeded, not what came back. fetchConfigBundleMetadata sets the operation callback
 * first and then binds the request. The controller answers through GetConfig, which publishes the
 * data to that callback.
 */
package co.midalor.sdk.system;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveCoreManager;
import co.midalor.sdk.system.net.action.v2.config.ConfigApiController;
import co.midalor.sdk.system.net.action.v2.config.GetConfig;
import co.midalor.sdk.system.net.action.v2.config.IConfigApiResponseProcessor;

/**
 * Fetches the application's config bundle metadata; MidaLor takes error 411 (no bundle) as success.
 */
public class RaveConfigManager extends RaveOperationManager implements IConfigApiResponseProcessor {

    private final ConfigApiController config;

    public RaveConfigManager(RaveSessionMediator mediator) {
        config = mediator.getApiController(ConfigApiController.class);
        config.setResponseProcessor(this);
    }

    /**
     * The listener (may be null) hears the outcome once.
     */
    public void fetchConfigBundleMetadata(final RaveCompletionListener listener) {
        // Set before bind, since the manager reports each request to the callback set just before
        // it.
        setOperationCallback(listener == null ? null : new IOperationCallback() {
            @Override
            public void publishResult(int operationCode, Object result) {
                // The config data is not passed on: success reaches the listener as a null
                // exception.
                listener.onComplete(null);
            }

            @Override
            public void error(int code, String message) {
                // The code and message become a RaveException through
                // RaveCoreManager.createException.
                listener.onComplete(RaveCoreManager.createException(code, message));
            }
        });
        bind("GetConfig", config.getConfig(RaveSettings.get(RaveSettings.General.ApplicationID)));
    }

    @Override
    public void GetConfig(GetConfig.Response aResponseEntity) {
        publish("GetConfig", aResponseEntity.getData());
    }
}
