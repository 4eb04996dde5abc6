package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.LoginProvider;

/**
 * The login scene BigFishLoginProvider shows when it needs credentials and no Authenticator is
 * set: the user signs in (or signs up), and the provider then goes on with the login or connect it
 * was asked for.
 */
public class ConnectThirdPartyScene extends RaveLoginScene {

    private final LoginProvider.PostLoginAction postLoginAction;

    public ConnectThirdPartyScene(Activity activity) {
        super(activity);
        postLoginAction = MidaLor.getManager().getLoginProvider("BigFish").getPostLoginAction();
    }

    @Override
    protected void loginWithBigFish() {
        MidaLor.getManager().getLoginProvider("BigFish").login(postLoginAction);
    }
}
