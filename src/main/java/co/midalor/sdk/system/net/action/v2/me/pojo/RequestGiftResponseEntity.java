package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.Map;

/**
 * {@code { "data": Map<String, Object> }}
 */
public class RequestGiftResponseEntity extends BaseResponseEntity<Map<String, Object>> {
}
