package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;

/**
 * Receives a forgot-password reply on the main thread; null means no connection.
 */
public interface ForgotPasswordListener {
    public void onResponse(ForgotPasswordResponse response);
}
