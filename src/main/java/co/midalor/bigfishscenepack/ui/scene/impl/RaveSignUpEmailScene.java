/*
 * Runs the sign-up flow. A tap on signUpWithEmail checks the fields locally and asks the sign-in
 * service to create the account. It then caches the returned token in the BigFish provider, logs
 * in, saves the email and name on the current user, pushes them and reports. callbackDone makes
 * sure the listener hears a single outcome, whether it comes from report or from the scene
 * closing.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import co.midalor.bigfishscenepack.BigFishLoginProvider;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.ui.RaveSceneListener;

import java.util.ArrayList;

/**
 * Creates a BigFish account with the sign-in service and logs in with it. The listener hears
 * RESULT_SUCCESSFUL with the new account once the login is done, RESULT_ERROR when the login or
 * saving the account's email and name failed, and RESULT_CANCELED when the scene was closed.
 */
public class RaveSignUpEmailScene extends ModalWindowScene {

    /**
     * Only the initial text of the email field. Sign-up uses whatever the field holds at the tap.
     */
    private final String email;
    private EditText emailField;
    private EditText passwordField;
    private BigFishSignUpListener signUpListener;
    /**
     * Set before any report, so a scene-complete callback that arrives later is ignored instead of
     * adding a RESULT_CANCELED.
     */
    private boolean callbackDone;

    public RaveSignUpEmailScene(Activity activity, String email) {
        super(activity);
        this.email = email;
        addOnTapListener("signUpWithEmail", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "SignUpScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "SignUpScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup layout) {
        // The fields are looked up again on every build because a rebuilt view has new widgets.
        // Each build also resets the email text to the constructor's value.
        emailField = (EditText) findViewByXMLId("signup-email-field");
        passwordField = (EditText) findViewByXMLId("signup-password-field");
        emailField.setText(email);
    }

    public void setListener(BigFishSignUpListener listener) {
        signUpListener = listener;
        // Passes a RaveSceneListener to the overload the base class keeps, so closing by the close
        // tap or back reaches the sign-up listener as RESULT_CANCELED with null data.
        setListener(new RaveSceneListener() {
            @Override
            public void onSceneComplete(boolean canceled, RaveException exception) {
                if (!callbackDone) {
                    callbackDone = true;
                    signUpListener.onSceneComplete(RaveCallbackResult.RESULT_CANCELED, null, exception);
                }
            }
        });
    }

    private void signUp() {
        // Checked first, so an offline user sees only the connection dialog and no field errors.
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }
        final String newEmail = emailField.getText().toString();
        String password = passwordField.getText().toString();
        ArrayList<CharSequence> errors = new ArrayList<CharSequence>();
        // Both checks run before returning, so their messages appear together. An empty email and
        // a 3-character password give two lines: the no-email text and the password text.
        if (!BigFishLoginProvider.isValidEmail(newEmail)) {
            errors.add(getLocalizedString(newEmail.isEmpty() ? "RSNoEmailErrorStr" : "RSEmailAddressErrorStr"));
        }
        // Accepts lengths 5 to 12 inclusive. "abcd" (4) is rejected and a 12-character password
        // passes.
        if (password.length() < 5 || password.length() > 12) {
            errors.add(getLocalizedString("RSPasswordErrorStr"));
        }
        if (!errors.isEmpty()) {
            showErrorAlertDialog(errors.toArray(new CharSequence[errors.size()]));
            return;
        }
        // The progress indicator is dismissed here only on the failure path. On success it stays
        // up while the login runs.
        MidaLor.getProgress().show(getLocalizedString("Creating your account"), null);
        SusiAPI.getInstance().signUp(newEmail, password, new SignInListener() {
            @Override
            public void onResponse(SignInResponse response) {
                // A null response means the service could not be reached. A reply with success
                // false carries field messages, which are shown as an error.
                if (response == null || !response.success) {
                    MidaLor.getProgress().dismiss();
                    if (response == null) {
                        showNoConnectionDialog();
                    } else {
                        showErrorAlertDialog(response.getValidationText());
                    }
                } else {
                    BigFishLoginProvider.setLastUsedEmailAddress(response.useremail);
                    logIn(response.usertoken, new BigFishSignUpData(response.useremail, response.username));
                }
            }
        });
    }

    /**
     * Logs the new account in through the BigFish provider, gives the player the account's email
     * and name, and reports how that ended.
     */
    private void logIn(String susiToken, final BigFishSignUpData data) {
        final BigFishLoginProvider provider = (BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish");
        // Added before login() so the result cannot be missed. It removes itself on its first
        // result, so it handles only this one login.
        provider.addListener(new LoginProviderCallbackListener() {
            @Override
            public void onLoginResult(LoginProvider loginProvider, LoginProvider.LoginResult result, LoginProvider.PostLoginResult postLoginResult) {
                provider.removeListener(this);
                // Success needs LOGGED_IN together with either a new session or a connection to an
                // existing account. Any other pair, such as LOGGED_IN with a different post-login
                // result, reports RESULT_ERROR.
                boolean loggedIn = result == LoginProvider.LoginResult.LOGGED_IN
                        && (postLoginResult == LoginProvider.PostLoginResult.CREATED_NEW_RAVE_SESSION
                        || postLoginResult == LoginProvider.PostLoginResult.CONNECTED_TO_EXISTING_RAVE_ACCOUNT);
                if (!loggedIn) {
                    report(null, new RaveException("Login after sign-up failed: " + result + " " + postLoginResult));
                    return;
                }
                // The email and name go onto the current user before the push. A failed push
                // reaches report as an exception, giving RESULT_ERROR with null data.
                RaveUser user = MidaLor.getCurrentUser();
                user.setEmail(data.email);
                user.setDisplayName(data.userName);
                MidaLor.usersManager.pushCurrent(new RaveCompletionListener() {
                    @Override
                    public void onComplete(RaveException exception) {
                        report(data, exception);
                    }
                });
            }

            @Override
            public void onProfileRetrieved(LoginProviderProfile profile) {
            }
        });
        // The token is cached before login() so the login that follows has it.
        provider.cacheToken(susiToken);
        provider.login();
    }

    private void report(BigFishSignUpData data, RaveException exception) {
        // Marked before notifying, so a close set off by the listener or by finish cannot report
        // again.
        callbackDone = true;
        if (signUpListener != null) {
            signUpListener.onSceneComplete(exception == null ? RaveCallbackResult.RESULT_SUCCESSFUL : RaveCallbackResult.RESULT_ERROR,
                    exception == null ? data : null, exception);
        }
        // The scene closes after the outcome has been reported, whether it succeeded or failed.
        finish();
    }
}
