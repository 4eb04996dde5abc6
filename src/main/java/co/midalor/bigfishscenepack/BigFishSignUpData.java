package co.midalor.bigfishscenepack;

/**
 * The account a completed sign-up created.
 */
public class BigFishSignUpData {
    public final String email;
    public final String userName;

    public BigFishSignUpData(String email, String userName) {
        this.email = email;
        this.userName = userName;
    }
}
