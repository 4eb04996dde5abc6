package co.midalor.sdk.system.net.action.v2.me.pojo;

/**
 * { "twitter": {...}, "user": {...} }.
 */
public class ContainerForPostTwitterResponseEntity {
}
