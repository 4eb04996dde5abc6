package co.midalor.sdk.system.net.action.v2.me;

import co.midalor.sdk.system.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.system.net.action.v2.me.pojo.GetAchievementsResponseEntity;

/**
 * Asks for the application's achievements, with this user's unlocked flags.
 */
public class GetAchievements extends AbsNetworkAction<Void> {

    public GetAchievements() {
        super("application/achievements", ActionMethod.GET, GetAchievementsResponseEntity.class);
    }
}
