package co.midalor.bigfishscenepack.susi.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Reply to a sign-in or sign-up: on success the user's token, email and name, otherwise the
 * messages for the email and password fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInResponse {
    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    public Message email_login;
    public Message pass;

    /**
     * The field messages that are present, one per line.
     */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        for (Message m : new Message[] { email_login, pass }) {
            if (m != null && m.msg != null) {
                text.append(text.length() > 0 ? "\n" : "").append(m.msg);
            }
        }
        return text.toString();
    }
}
