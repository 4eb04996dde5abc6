package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.SignInResponse;

/**
 * Receives a sign-in or sign-up reply on the main thread; null means no connection.
 */
public interface SignInListener {
    public void onResponse(SignInResponse response);
}
