package co.midalor.sdk.system.net.action.v2.me.pojo;

/**
 * { "gplus": {...}, "user": {...} }.
 */
public class ContainerForMeGplusEntity {
}
