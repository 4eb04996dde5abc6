package co.midalor.bigfishscenepack.susi.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Reply to a forgot-password request: {"success": bool, "forgotPassword": {"msg": ...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForgotPasswordResponse {
    public boolean success;
    public Message forgotPassword;
}
