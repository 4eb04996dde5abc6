package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.List;
import java.util.Map;

/**
 * {@code { "data": List<Map<String, Object>> }}
 */
public class GetActivitiesByQueryResponseEntity extends BaseResponseEntity<List<Map<String, Object>>> {
}
