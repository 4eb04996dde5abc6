package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.Achievement;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.List;

/**
 * {@code { "data": List<Achievement> }}
 */
public class GetAchievementsResponseEntity extends BaseResponseEntity<List<Achievement>> {
}
