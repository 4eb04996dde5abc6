package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.Achievement;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;

/**
 * {@code { "data": Achievement }}
 */
public class GetNextAchievementResponseEntity extends BaseResponseEntity<Achievement> {
}
