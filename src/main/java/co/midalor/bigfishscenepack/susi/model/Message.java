package co.midalor.bigfishscenepack.susi.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A validation message of the sign-in service, e.g. {"msg": "Wrong password"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    public String msg;
}
