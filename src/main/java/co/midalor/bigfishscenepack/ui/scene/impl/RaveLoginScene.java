/*
 * Presents a modal email-and-password login form, checks the entered values locally, and then
 * starts a login through the manager's provider registered as "BigFish". While the scene is
 * resumed, it installs an authenticator on that provider. The authenticator checks that the
 * account exists, signs in through SusiAPI and reports the outcome to the provider's result
 * handler. Login outcomes come back through loginProviderCallbackListener, which dismisses
 * progress, shows errors, or calls doPostLogin to report success and close the scene. onResume and
 * onPause attach and detach these hooks as a pair, and the static email and pw keep the field text
 * across pause and view recreation.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishLoginProvider;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.FacebookPluginFeatures;
import co.midalor.sdk.login.GplusPluginFeatures;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.util.logger.RaveLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RaveLoginScene extends ModalWindowScene {

    /**
     * Log tag; it evaluates to the simple class name "RaveLoginScene".
     */
    private static final String TAG = RaveLoginScene.class.getSimpleName();
    public static final String SCENE_NAME = "Login";

    /**
     * Makes doPostLogin report success and finish at most once per start; onStart clears it.
     */
    private boolean postLoginDone = false;

    private TextView emailLabel;
    private ImageView emailBackground;
    private EditText emailField;
    private View emailWarning;
    private TextView passwordLabel;
    private ImageView passwordBackground;
    /**
     * Normal text color of the email field, read in onSceneViewCreated before any highlighting;
     * highlightErrors restores both fields to this color when they have no error.
     */
    private int fieldColor;
    private EditText passwordField;
    private View passwordWarning;
    protected View backButtonView;

    /**
     * Set once a result has been delivered to signUpListener directly, so the wrapper installed by
     * setListener does not report a second, canceled or error, result; each new scene view resets
     * it.
     */
    private boolean callbackDone = false;

    /**
     * Static, so every instance shares it and it outlives a recreated scene. It is overwritten by
     * the emailOld constructor, each login or forgot-password tap, onPause and doPostLogin, and
     * the authenticator reads it as the account to sign in.
     */
    private static String email = null;
    /**
     * Password text saved in onPause and put back into the field when the view is created again.
     */
    private static String pw = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the scene, so the
     * posted login-result work runs on that thread.
     */
    final Handler mHandler = new Handler();
    private BigFishSignUpListener signUpListener;
    /**
     * Kept so a recreated view clears the password and hides the forgot label again after a reset
     * email has been sent.
     */
    private boolean forgotPwUsed;
    /**
     * Error flags from the last validation; onSceneViewCreated re-applies them to fresh views.
     */
    private boolean emailError;
    private boolean passwordError;

    @Override
    protected String getXmlResourceFileName() {
        return "LoginScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "LoginScene.css";
    }

    /**
     * Tap listeners are keyed by XML id and read emailField and passwordField, so they rely on
     * onSceneViewCreated having looked those views up before any tap.
     */
    public RaveLoginScene(Activity activity) {
        super(activity);
        addOnTapListeners();
    }

    public RaveLoginScene(Activity activity, String emailOld) {
        super(activity);
        addOnTapListeners();
        // Assigned after super and addOnTapListeners, so onSceneViewCreated prefers this address
        // over the cached and device ones.
        email = emailOld;
    }

    /**
     * Expects all eight views to have been looked up. For each field, an error turns the text red,
     * hides its label and background, and shows its warning; otherwise it restores fieldColor and
     * the reverse visibilities.
     */
    private void highlightErrors() {
        int color = emailError ? Color.RED : fieldColor;
        emailField.setTextColor(color);
        emailLabel.setVisibility(emailError ? View.INVISIBLE : View.VISIBLE);
        emailBackground.setVisibility(emailError ? View.INVISIBLE : View.VISIBLE);
        emailWarning.setVisibility(emailError ? View.VISIBLE : View.INVISIBLE);

        color = passwordError ? Color.RED : fieldColor;
        passwordField.setTextColor(color);
        passwordLabel.setVisibility(passwordError ? View.INVISIBLE : View.VISIBLE);
        passwordBackground.setVisibility(passwordError ? View.INVISIBLE : View.VISIBLE);
        passwordWarning.setVisibility(passwordError ? View.VISIBLE : View.INVISIBLE);
    }

    protected void addOnTapListeners() {
        addOnTapListener("loginWithEmail", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check comes first, so with no connection no validation or
                // highlighting happens.
                if (!MidaLor.isNetworkAvailable(getActivity())) {
                    showNoConnectionDialog();
                } else {
                    // Stored in the static field rather than a local because the authenticator
                    // later signs in with this value.
                    email = emailField.getText().toString();
                    ArrayList<CharSequence> errors = new ArrayList<CharSequence>();
                    emailError = false;
                    // An empty string gives the no-email message. A non-empty value that
                    // isValidEmail rejects, such as "abc", gives the address-format message.
                    // Either way the password is still checked, so one dialog can list both
                    // problems.
                    if (email.isEmpty()) {
                        emailError = true;
                        errors.add(getLocalizedString("RSNoEmailErrorStr"));
                    } else if (!BigFishLoginProvider.isValidEmail(email)) {
                        emailError = true;
                        errors.add(getLocalizedString("RSEmailAddressErrorStr"));
                    }

                    passwordError = false;
                    String password = passwordField.getText().toString();
                    if (password.length() == 0) {
                        passwordError = true;
                        errors.add(getLocalizedString("RSNoPasswordErrorStr"));
                    } else if (password.length() < 5 || password.length() > 12) {
                        passwordError = true;
                        errors.add(getLocalizedString("RSPasswordErrorStr"));
                    }
                    // Runs whether or not there are errors, so a field fixed since the last
                    // attempt loses its red highlight.
                    highlightErrors();

                    if (errors.size() > 0) {
                        showErrorAlertDialog(errors.toArray(new CharSequence[errors.size()]));
                    } else {
                        // Only reached when the errors list is empty.
                        loginWithBigFish();
                    }
                }

            }
        });
        addOnTapListener("signUp", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSignUp();
            }
        });
        addOnTapListener("handleForgot", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No network check here; the forgot-password response handler treats a null
                // response as a lost connection.
                email = emailField.getText().toString();
                if (BigFishLoginProvider.isValidEmail(email)) {
                    showOkCancelDialog(new BigFishDialogScene.DismissHandler() {
                        @Override
                        public void onDismiss(boolean canceled) {
                            if (!canceled) {
                                // This refers to the static field, so it sends whatever email
                                // holds when the dialog is dismissed, not a copy taken at tap
                                // time.
                                sendForgotPasswordRequest(email);
                            }
                        }
                    }, "OK", "Cancel", getLocalizedString("RSConfirmResetPassword"));
                } else {
                    // An empty entry and a malformed one get different localized messages.
                    if(email.isEmpty()) {
                        showErrorAlertDialog(getLocalizedString("RSNoEmailErrorStr"));
                    } else
                        showErrorAlertDialog(getLocalizedString("RSEmailAddressErrorStr"));
                }
            }
        });
    }

    /**
     * Opens the sign-up scene prefilled with the current static email. Its result goes straight to
     * signUpListener with callbackDone set, so the wrapper from setListener stays silent. On
     * success this scene also closes via finish(false).
     */
    private void showSignUp() {
        RaveSignUpEmailScene signUpEmailScene = new RaveSignUpEmailScene(getActivity(), email);
        signUpEmailScene.setListener(new BigFishSignUpListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData data, RaveException e) {
                if (signUpListener != null) {
                    callbackDone = true;
                    signUpListener.onSceneComplete(result, data, e);
                }
                if (result == RaveCallbackResult.RESULT_SUCCESSFUL) {
                    finish(false);
                }
            }
        });
        signUpEmailScene.show();
    }

    /**
     * Shows a progress display, then asks SusiAPI to send a reset email; the response handler
     * dismisses the progress before choosing what to show.
     */
    private void sendForgotPasswordRequest(String email) {
        MidaLor.getProgress().show("Sending email...", new RaveProgressDisplay.CancelHandler() {
            @Override
            public void onCancel() {
                RaveLog.e(TAG, "Unimplemented cancel handler");
            }
        });
        SusiAPI.getInstance().forgotPassword(email,  new ForgotPasswordListener() {
            @Override
            public void onResponse(ForgotPasswordResponse response) {
                MidaLor.getProgress().dismiss();
                // A null response is treated as no connection. A response with success false shows
                // the server's message, which is itself used as a localization key.
                if (response == null || !response.success) {
                    if (response == null) {
                        showNoConnectionDialog();
                    } else {
                        // With forgotPassword null the dialog reads the localized "Error" followed
                        // by ": " and nothing else.
                        showErrorAlertDialog(getLocalizedString("Error") +
                                ": " + (response.forgotPassword == null ? "" :
                                getLocalizedString(response.forgotPassword.msg)));
                    }
                } else {
                    // Recorded before clearing, so a view recreated later repeats the clearing in
                    // onSceneViewCreated.
                    forgotPwUsed = true;
                    clearPasswordAndHideForgotLabel();
                    showMessageAlertDialog(getLocalizedString("RSForgotPasswordHelp2"));
                }
            }
        });
    }

    private void clearPasswordAndHideForgotLabel() {
        passwordField.setText("");
        // The label lookup is null-checked because the layout may not define that id.
        View forgotLabel = findViewByXMLId("forgot-password-label");
        if (forgotLabel != null) {
            forgotLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The cast assumes the provider registered under "BigFish" is a BigFishLoginProvider.
     * cacheToken(null) runs before loginWith, and the outcome is handled by
     * loginProviderCallbackListener, which onResume registers.
     */
    protected void loginWithBigFish() {
        BigFishLoginProvider bigFishLoginProvider = (BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish");
        bigFishLoginProvider.cacheToken(null);
        MidaLor.getManager().loginWith("BigFish");
    }

    /**
     * Returns the first device account name, in AccountManager order, that fully matches
     * Patterns.EMAIL_ADDRESS, or null if none matches or there are no accounts.
     */
    private String getDefaultEmailAddress() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager am = AccountManager.get(getActivity());
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    @Override
    public void onSceneViewCreated(ViewGroup layout) {
        final View backButton = findViewByXMLId("back-button");
        final View sceneIcon = findViewByXMLId("scene-icon");
        emailWarning = findViewByXMLId("login-email-warning");
        passwordWarning = findViewByXMLId("login-password-warning");

        // A root scene has nowhere to go back to, so it hides the back button and shows the scene
        // icon; a nested scene does the reverse.
        boolean isRootScene = isRootScene();
        if (backButton != null) {
            backButton.setVisibility(isRootScene ? View.INVISIBLE : View.VISIBLE);
        }

        if (sceneIcon != null) {
            sceneIcon.setVisibility(isRootScene ? View.VISIBLE : View.INVISIBLE);
        }

        // Configure the email container
        emailLabel = (TextView) findViewByXMLId("login-email-label");
        passwordLabel = (TextView) findViewByXMLId("login-password-label");
        emailBackground = (ImageView) findViewByXMLId("login-email-bg");
        passwordBackground = (ImageView) findViewByXMLId("login-password-bg");
        final Button signupButton = (Button) findViewByXMLId("signup-button");
        emailField = (EditText) findViewByXMLId("login-email-field");
        if (emailField == null) {
            RaveLog.e(TAG, "No email field with XML ID login-email found");
        } else {
            fieldColor = emailField.getCurrentTextColor();
            // Prefill order is the static email first, then the provider's last used address, then
            // a device account. If all are null, setText(null) leaves the field empty.
            if (email != null) {
                emailField.setText(email);
            } else {
                String cachedEmail = BigFishLoginProvider.getLastUsedEmailAddress();
                if (cachedEmail == null) {
                    // Use the first device account whose name is an email address
                    cachedEmail = getDefaultEmailAddress();
                }
                emailField.setText(cachedEmail);
            }

            emailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Tab or the IME Next action moves focus to the password field. Returning
                    // false lets the default editor handling run as well.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId == EditorInfo.IME_ACTION_NEXT) {
                        passwordField.requestFocus();
                    }
                    return false;
                }
            });
            emailField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        }
        passwordField = (EditText) findViewByXMLId("login-password-field");
        if (passwordField == null) {
            RaveLog.e(TAG, "No passwword field with XML ID login-password-field found");
        } else {
            if (pw != null) {
                passwordField.setText(pw);
            }

            // Switching to a password input type changes the TextView typeface to monospace, so
            // the layout's typeface is saved and put back.
            Typeface oldTypeface = passwordField.getTypeface();
            passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTypeface(oldTypeface);
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Enter or IME Done clicks the view looked up under "signup-button", captured
                    // as a final local above. IME Previous returns focus to the email field.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        signupButton.performClick();
                    } else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                        emailField.requestFocus();
                    }
                    return false;
                }
            });
            passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        View helpText = findViewByXMLId("help-text");
        if (helpText != null) {
            helpText.setVisibility(View.INVISIBLE);
        }

        // Re-applies state kept in fields so a recreated view matches the one it replaces.
        if (forgotPwUsed) {
            clearPasswordAndHideForgotLabel();
        }
        if(emailError || passwordError) {
            highlightErrors();
        }
        // A fresh view means no result has been delivered for it yet.
        callbackDone = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the once-only guard so a login in this start can complete again.
        postLoginDone = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume: removes the authenticator and this scene's listener from every provider
        // so no callback reaches a paused scene.
        BigFishLoginProvider bflp = (BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish");
        if (bflp != null) {
            bflp.setAuthenticator(null);
        }

        for (LoginProvider loginProvider : MidaLor.getManager().getLoginProviders()) {
            loginProvider.removeListener(loginProviderCallbackListener);
        }

        // Save email address and pw
        if (emailField != null) {
            email = emailField.getText().toString();
        }
        if (passwordField != null) {
            pw = passwordField.getText().toString();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        RaveLog.i(TAG, "onResume");
        // Registers the same listener instance that onPause removes, so each resume/pause pair
        // adds and removes it once per provider.
        for (LoginProvider loginProvider : MidaLor.getManager().getLoginProviders()) {
            loginProvider.addListener(loginProviderCallbackListener);
        }
        BigFishLoginProvider bflp = (BigFishLoginProvider) MidaLor.getManager().getLoginProvider("BigFish");
        if (bflp != null) {
            bflp.setAuthenticator(new BigFishLoginProvider.Authenticator() {

                @Override
                public void authenticate(final BigFishLoginProvider.Authenticator.ResultHandler handler) {

                    // Only with a network connection does it query whether the account exists,
                    // using the static email saved by the last login tap.
                    if (MidaLor.isNetworkAvailable(MidaLor.getManager().getCurrentActivity())) {
                        MidaLor.usersManager.checkThirdPartyAccountExists(email, new RaveUsersManager.RaveAccountExistsListener() {
                            @Override
                            public void onComplete(boolean exists, boolean hasPW, RaveException ex) {
                                // The password is read from the field when the existence check
                                // returns, not when the authenticator was called.
                                String password = passwordField.getText().toString();

                                // With no error, a missing account or one without a password fails
                                // the handler and shows a prompt; dismissing the prompt opens
                                // sign-up.
                                if (ex == null && (exists == false || hasPW == false)) {
                                    handler.onFailed(null);

                                    showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                                        @Override
                                        public void onDismiss(boolean canceled) {
                                            showSignUp();
                                        }
                                    }, getLocalizedString("RSPleaseCreatePrompt"));
                                } else {
                                    // Reached when ex is non-null or the account exists with a
                                    // password. An existing account goes on to sign in even if ex
                                    // is set.
                                    if (exists) {
                                        SusiAPI.getInstance().signIn(email, password, new SignInListener() {
                                            @Override
                                            public void onResponse(SignInResponse response) {
                                                // A null sign-in response fails the handler and is
                                                // reported as no internet connection.
                                                if (response == null) {
                                                    handler.onFailed(null);
                                                    showErrorAlertDialog(getLocalizedString("RSNoInternetConnectionErrorStr"));
                                                    return;
                                                }

                                                if (response.success) {
                                                    String useremail = response.useremail;
                                                    // The address returned by the server, not the typed
                                                    // one, is stored as last used and passed with the
                                                    // token and user name.
                                                    BigFishLoginProvider.setLastUsedEmailAddress(useremail);
                                                    handler.onAuthenticated(response.usertoken, useremail, response.username);
                                                } else {
                                                    handler.onFailed(response.getValidationText());
                                                    // Collects only non-empty messages from the email
                                                    // and password parts of the response. If both are
                                                    // missing or empty, the dialog gets an empty array.
                                                    List<String> errorMessages = new ArrayList<String>();

                                                    if (response.email_login != null && !response.email_login.msg.isEmpty()) {
                                                        errorMessages.add(response.email_login.msg);
                                                    }

                                                    if (response.pass != null && !response.pass.msg.isEmpty()) {
                                                        errorMessages.add(response.pass.msg);
                                                    }

                                                    showErrorAlertDialog(errorMessages.<String>toArray(new String[errorMessages.size()]));
                                                }
                                            }
                                        });
                                    } else {
                                        // ex is non-null here: when ex was null and the account
                                        // did not exist, the first branch already handled it.
                                        handler.onFailed(ex.getMessage());

                                        if (ex instanceof RaveNoNetworkException) {
                                            showNoConnectionDialog();
                                        } else {
                                            showErrorAlertDialog(ex.getLocalizedMessage());
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

            });
        }
    }

    private LoginProviderCallbackListener loginProviderCallbackListener = new LoginProviderCallbackListener() {

        @Override
        public void onProfileRetrieved(LoginProviderProfile profile) {
        }

        @Override
        public void onLoginResult(final LoginProvider loginProvider, LoginProvider.LoginResult result, final LoginProvider.PostLoginResult postLoginResult) {
            RaveLog.d(TAG, "Login Result = " + result + " Post Result = " + postLoginResult);
            // The switch maps each login result to UI. A logged-in result that could not create a
            // new session is shown as a connection problem; any other logged-in result completes
            // the scene.
            switch (result) {
                case LOGGED_IN:
                    if (postLoginResult == LoginProvider.PostLoginResult.UNABLE_TO_CREATE_NEW_RAVE_SESSION) {
                        MidaLor.getProgress().dismiss();
                        showNoConnectionDialog();
                    } else {
                        doPostLogin(loginProvider.getType());
                    }
                    break;

                case CANCELED:
                    MidaLor.getProgress().dismiss();
                // CANCELED and any result without its own case just dismiss the progress display.
                default:
                    MidaLor.getProgress().dismiss();
                    break;

                case ERROR:
                    MidaLor.getProgress().dismiss();

                    // The provider type strings select the Google+ and Facebook checks, and the
                    // casts assume providers of those types implement the matching feature
                    // interfaces. The Play services error breaks out early, skipping the Facebook
                    // and association checks.
                    if (loginProvider.getType().equals("Google+")) {
                        GplusPluginFeatures gpLoginProvider = (GplusPluginFeatures) loginProvider;
                        if (gpLoginProvider.hasUnregisteredKeyHashError()) {
                            showErrorAlertDialog("This app is signed with a key that is not registered to a Google+ Application. Please follow instructions for registering the SHA1 for Google+ and try again.");
                        } else if (gpLoginProvider.hasPlayServicesError()) {
                            showErrorAlertDialog("Google Play services are unavailable or out of date. Please install or update and try again.");
                            break;
                        }
                    }

                    if (loginProvider.getType().equals("Facebook")) {
                        FacebookPluginFeatures fbLoginProvider = (FacebookPluginFeatures) loginProvider;
                        if (fbLoginProvider.hasUnregisteredKeyHashError()) {
                            showErrorAlertDialog("This app is signed with a key that is not registered to a Facebook Application. Please follow instructions for registering a key hash for Facebook and try again.");
                        }
                    }
                    // When the account is already tied to another one, dismissing the dialog logs
                    // out the "BigFish" provider. It then runs doPostLogin with the failing
                    // provider's type, so the scene still reports success and closes.
                    if (postLoginResult == LoginProvider.PostLoginResult.UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED ||
                            postLoginResult == LoginProvider.PostLoginResult.UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED) {
                        showErrorAlertDialog(new BigFishDialogScene.DismissHandler() {
                            @Override
                            public void onDismiss(boolean canceled) {
                                MidaLor.getManager().getLoginProvider("BigFish").logOut();
                                doPostLogin(loginProvider.getType());
                            }
                        }, getLocalizedString("BFAccountAlreadyConnectedToAnotherRaveAccount"));
                    }
                    break;
                case LOGIN_FAILED:
                    // LOGIN_FAILED and NO_NETWORK dismiss the progress display on the handler's
                    // thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MidaLor.getProgress().dismiss();
                            RaveLog.i(TAG, "Login Failed");
                        }
                    });
                    break;
                case NO_NETWORK:
                    mHandler.post(new Runnable() {
                        public void run() {
                            MidaLor.getProgress().dismiss();
                            showNoConnectionDialog();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Used in the log messages written when a listener callback throws; it returns "Login".
     */
    protected String getSceneName() {
        return SCENE_NAME;
    }

    /**
     * The flag is set right away, outside the runnable, so a second call before the posted work
     * runs is ignored. The order matters: progress is dismissed, success is reported with
     * callbackDone set, then the scene finishes, and finally the static email is refreshed to the
     * last used address.
     */
    private void doPostLogin(final String registeredType) {
        if (!postLoginDone) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    MidaLor.getProgress().dismiss();
                    callbackSuccess(registeredType, false);
                    finish();
                    email = BigFishLoginProvider.getLastUsedEmailAddress();
                }
            });
        }
        postLoginDone = true;

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the typed listener and installs a generic scene listener. If no result was delivered
     * yet, that listener reports canceled when there is no exception and error otherwise. Anything
     * the callback throws is logged and swallowed.
     */
    public void setListener(final BigFishSignUpListener listener) {
        signUpListener = listener;
        setListener(new RaveSceneListener() {
            @Override
            public void onSceneComplete(boolean canceled, RaveException exception) {
                if (!callbackDone && signUpListener != null) {
                    try {
                        signUpListener.onSceneComplete(exception == null ? RaveCallbackResult.RESULT_CANCELED : RaveCallbackResult.RESULT_ERROR, null, exception);
                    } catch (Throwable e) {
                        RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + listener.getClass().getName() + " listening to " + getSceneName(), e);
                    }
                }
            }
        });
    }
    @Deprecated
    public void setSignUpListener(final BigFishSignUpListener listener) {
        setListener(listener);
    }

    /**
     * callbackDone is set before notifying, and the result carries no sign-up data. If
     * callbackSceneComplete leads to the wrapper from setListener, callbackDone stops it from
     * sending a second result.
     */
    protected void callbackSuccess(String accountType, boolean isAccountCreated) {
        callbackDone = true;
        if (signUpListener != null) {
            try {
                signUpListener.onSceneComplete(RaveCallbackResult.RESULT_SUCCESSFUL, null, null);
            } catch (Throwable t) {
                RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + signUpListener.getClass().getName() + " listening to " + getSceneName(), t);
            }
        }
        callbackSceneComplete(false);
    }

}
