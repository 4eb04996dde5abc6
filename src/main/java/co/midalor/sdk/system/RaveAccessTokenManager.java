package co.midalor.sdk.system;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.AccessTokenListener;
import co.midalor.sdk.core.RaveCoreManager;

/**
 * Fetches an access token of the current user for this application, which the game's own servers
 * can verify with the backend.
 */
public class RaveAccessTokenManager {

    public static void fetchAccessToken(Context context, final AccessTokenListener listener) {
        RaveMeManager me = MidaLor.getManager().getMeManager();
        me.setOperationCallback(new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int operationCode, Object result) {
                listener.onComplete((String) result, null);
            }

            @Override
            public void error(int code, String message) {
                listener.onComplete(null, RaveCoreManager.createException(code, message));
            }
        });
        me.getAccessToken();
    }
}
