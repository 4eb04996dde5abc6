package co.midalor.bigfishscenepack;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.login.FacebookLoginProvider;
import co.midalor.sdk.login.GplusLoginProvider;
import co.midalor.sdk.login.twitter.TwitterLoginProvider;
import co.midalor.sdk.system.RaveSystemManager;

/**
 * Entry point of the BigFish scene pack.
 */
public class BigFishScenePack {

    /**
     * Sets the pack up for a game: makes "bigfishgames" the third-party source, adds the BigFish,
     * Facebook, Twitter and Google+ login providers the scenes offer, and initializes the SDK unless
     * the game already has. Settings the SDK needs are set before this call.
     */
    public static void initializeScenePack(Context context) {
        RaveSettings.set(RaveSettings.General.ThirdPartySource, "bigfishgames");
        MidaLor.addLoginProvider(new BigFishLoginProvider(context));
        MidaLor.addLoginProvider(new FacebookLoginProvider(context));
        MidaLor.addLoginProvider(new TwitterLoginProvider(context));
        MidaLor.addLoginProvider(new GplusLoginProvider(context));
        if (!RaveSystemManager.isInitializedInternal()) {
            MidaLor.initializeRave(context);
        }
    }

    /**
     * The part of the address before "@", cut to the 16 characters a display name may have, or
     * null when the address has none or it is shorter than 4 characters.
     */
    public static String getDisplayNameFromEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        if (at < 4) {
            return null;
        }
        return email.substring(0, Math.min(at, 16));
    }
}
