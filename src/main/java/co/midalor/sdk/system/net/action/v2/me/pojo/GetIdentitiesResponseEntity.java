package co.midalor.sdk.system.net.action.v2.me.pojo;

import co.midalor.sdk.system.net.action.v2.pojo.BaseResponseEntity;
import java.util.List;

/**
 * {@code { "data": List<String> }}
 */
public class GetIdentitiesResponseEntity extends BaseResponseEntity<List<String>> {
}
