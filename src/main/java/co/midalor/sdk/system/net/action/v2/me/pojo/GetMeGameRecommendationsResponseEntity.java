package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.dao.Application;
import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.List;

/**
 * {@code { "data": List<Application> }}
 */
public class GetMeGameRecommendationsResponseEntity extends BaseResponseEntity<List<Application>> {
}
