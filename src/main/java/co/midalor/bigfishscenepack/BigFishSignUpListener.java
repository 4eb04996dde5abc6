package co.midalor.bigfishscenepack;

import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;

/**
 * Told once how a scene of the pack ended. data is set only by a completed sign-up.
 */
public interface BigFishSignUpListener {
    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException e);
}
