package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

/**
 * The login scene a game opens to log in with BigFish: sign in, or sign up for a new account.
 */
public class LoginThirdPartyScene extends RaveLoginScene {

    public LoginThirdPartyScene(Activity activity) {
        super(activity);
    }
}
