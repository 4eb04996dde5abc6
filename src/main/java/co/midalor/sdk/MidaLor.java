package co.midalor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import co.midalor.sdk.core.RaveAchievementsManager;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveGiftsManager;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RavePromotionsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.login.LoginProvider;
import co.midalor.sdk.login.LoginProviderCallbackListener;
import co.midalor.sdk.login.LoginProviderProfile;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.login.ReinitOnNetworkAvailableBroadcastReceiver;
import co.midalor.sdk.system.RaveSystemManager;
import co.midalor.sdk.system.net.NetworkUtils;
import co.midalor.sdk.system.net.action.v2.pending.PendingActionSendingBroadcastReceiver;
import co.midalor.sdk.system.net.action.v2.skin.GGSkinDownloadResultBroadcastReceiver;
import co.midalor.sdk.system.service.ConfigAlarmServiceController;
import co.midalor.sdk.ui.RaveImageManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.view.XMLTextFieldBuilder;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.XMLSceneAttributeFactory;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewFactory;

import com.gorillagraph.cssengine.CSSEngine;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Rave Social SDK Initialization and Controller API
 * 
 */
public class MidaLor {

    /**
     * A generic completion listener to be called when the login operation is
     * complete
     * 
     */
    public interface RaveLoginListener {
        
        /**
         * Called when the login operation is complete
         * 
         * @param completed
         *            True if login was successful, else false
         * @param exception
         *            The exception, if any exception occurred
         */
        public void onComplete(boolean completed, RaveException exception);
    }

    public static final String TAG = "MidaLor";

    /**
     * Public "init finished" flag, set by the login init callback. It is separate from
     * RaveSystemManager's internal flag, which is set before initializeRaveWithConfig returns.
     */
    private static boolean initialized = false;

    private static boolean isDebugMode = false;

    /**
     * Holds a listener registered before init. It is handed to the system manager and cleared
     * during initialization.
     */
    private static RaveLoginStatusListener _loginListener = null;

    /**
     * Providers added before init, at most one per type, are held here and registered with the
     * system manager during initialization.
     */
    private static List<LoginProvider> _providerQueue = new ArrayList<LoginProvider>();

    public static RaveContactsManager contactsManager;
    public static RavePromotionsManager promotionsManager;
    public static RaveUsersManager usersManager;

    public static RaveAchievementsManager achievementsManager;
    public static RaveLeaderboardsManager leaderboardsManager;
    public static RaveSharingManager sharingManager;
    public static RaveGiftsManager giftsManager;
    public static RaveAuthenticationManager authenticationManager;

    private static RaveProgressDisplay _progressDisplay;

    private static RaveSystemManager systemMgr;

    private static Context _initContext;

    /**
     * Tracks the latest onStart/onStop so that initialization can replay onStart for an activity
     * that started first.
     */
    private static boolean _started;


    private static Activity _lastActivity;

    private static List<BroadcastReceiver> _receivers = new ArrayList<BroadcastReceiver>();

    /**
     * Only the latest initialization error is kept. It is shown once, on the first Activity
     * available, and then cleared.
     */
    private static Throwable _pendingDisplayException;

    /**
     * If you need to manually call initializeRave and then destroy it, you can
     * do so. But you should only do this in <b>RARE CASES</b>. Note: All
     * registered SettingListeners will <b>no longer listen for changes</b> to
     * the respective settings.
     * <p>
     * Generally, you will call this in an <code>onDestroy()</code> function
     */
    static void destroy() {
        RaveLog.d(TAG, "destroy()");

        // The image loader is torn down only when a system manager existed.
        if (systemMgr != null) {
            systemMgr.destroy();

            ImageLoader im = ImageLoader.getInstance();
            if (im.isInited()) {
                im.destroy();
            }
        }

        systemMgr = null;

        for (BroadcastReceiver receiver : _receivers) {
            _initContext.unregisterReceiver(receiver);
        }
        _receivers.clear();

        _progressDisplay = null;

        _initContext = null;

        initialized = false;

        isDebugMode = false;

        _loginListener = null;

        _providerQueue = new ArrayList<LoginProvider>();

        contactsManager = null;
        promotionsManager = null;
        usersManager = null;

        achievementsManager = null;
        leaderboardsManager = null;
        sharingManager = null;
        giftsManager = null;
        authenticationManager = null;

        _started = false;
        _lastActivity = null;

        // Settings are reset last. Their listeners, including the log-level listener added during
        // init, stop receiving changes.
        RaveSettings.reset();
    }

    /**
     * You MUST call this function to initialize the Rave Social SDK. Failure to
     * do so may cause abnormal behavior of the MidaLor. You can only call
     * this function once initially on app load. Calling it a second time only
     * logs an error.
     * <p>
     * <b>IMPORTANT</b> - In as many cases as possible, pass the
     * "Application Context" to this method.
     * For example, in an Activity:
     * <code>getApplicationContext()</code>
     * <br/>
     * 
     * @param context
     *            This should be the application context for the application
     */
    public static void initializeRave(Context context) {
        initializeRaveWithConfig(context, null, null);
    }

    /**
     * You <b>MUST</b> call this function to initialize the MidaLor.
     * <p>
     * <b>IMPORTANT</b> - In as many cases as possible, pass the
     * "Application Context" to this method.
     * For example, in an Activity:
     * <code>getApplicationContext()</code><br/>
     * 
     * @param context
     *            This should be the application context for the application
     * @param callback
     *            The callback to be called when the initialization process is
     *            complete. If MidaLor has already been initialized, it
     *            receives an exception
     */
    public static void initializeRave(Context context, RaveCompletionListener callback) {
        initializeRaveWithConfig(context, null, callback);
    }

    /**
     * You <b>MUST</b> call this function to initialize the Rave Social SDK.
     * This method recieves an InputStream that you can resolve via <code>
     * getResources().getAssets().open("RaveSettings.plist")</code><br/>
     * <p>
     * <b>IMPORTANT</b> - In as many cases as possible, pass the
     * "Application Context" to this method.
     * For example, in an Activity:
     * <code>getApplicationContext()</code><br/>
     * 
     * @param context
     *            This should be the application context for the application.
     * @param stream
     *            The InputStream for the RaveSettings to open
     */
    public static void initializeRaveWithConfig(Context context, InputStream stream) {
        initializeRaveWithConfig(context, stream, null);
    }

    /**
     * You <b>MUST</b> call this function to initialize the MidaLor. This
     * method recieves an InputStream that you can resolve via
     * <code>getResources().getAssets().open("RaveSettings.plist")</code><br/>
     * <p>
     * <b>IMPORTANT</b> - In as many cases as possible, pass the
     * "Application Context" to this method.
     * For example, in an Activity:
     * <code>getApplicationContext()</code><br/>
     * 
     * @param context
     *            This should be the application context for the application.
     * @param stream
     *            The InputStream for the RaveSettings to open
     * @param listener
     *            The callback to be called when the initialization process is
     *            complete. If MidaLor has already been initialized, it
     *            receives an exception
     */
    public static void initializeRaveWithConfig(Context context, InputStream stream, final RaveCompletionListener listener) {
        // Guarded by the internal flag rather than by systemMgr. A call after a failed init, which
        // clears that flag and systemMgr, gets past here and runs the whole setup again.
        if (RaveSystemManager.isInitializedInternal()) {
            RuntimeException e = new RuntimeException("MidaLor is already initialized");
            RaveLog.e(TAG, e.getLocalizedMessage());

            if (listener != null) {
                listener.onComplete(new RaveException(e));
            }
            return;

        }

        if (systemMgr == null) {// We've not initialized this context before

            RaveLog.d(TAG, "Initializing Rave System internals");

            // Applied before the rest of init logs anything, then kept in sync with the LogLevel
            // setting by the listener below.
            RaveLog.setLogLevel(RaveSettings.get(RaveSettings.General.LogLevel));

            RaveSettings.addSettingListener(RaveSettings.General.LogLevel, new RaveSettings.RaveSettingListener() {

                @Override
                public void onSettingChanged(String key, String newValue) {
                    RaveLog.setLogLevel(newValue);
                }
            });

            // The application context is kept rather than an Activity, so the static field and the
            // receivers registered below do not hold a reference to a single screen.
            _initContext = context;
            if (_initContext instanceof Activity) {
                _initContext = ((Activity) _initContext).getApplication();
            }
            if (_initContext instanceof FragmentActivity) {
                _initContext = ((FragmentActivity) _initContext).getApplication();
            }

            // Debug mode follows the app's debuggable flag, not a Rave setting.
            isDebugMode = (_initContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

            systemMgr = RaveSystemManager.getInstance();

            // Register login providers that were added before initialization
            for (LoginProvider lp : _providerQueue) {
                // Providers added before init are registered in the order they were queued. The
                // queue itself is not cleared here.
                systemMgr.addLoginProvider(lp);
            }

            // We've registered a login listener, so attach to the system
            if (_loginListener != null) {
                systemMgr.setLoginListener(_loginListener);
                // Cleared after the hand-off; from now on setLoginListener goes straight to the
                // system manager.
                _loginListener = null;
            }

            // If init throws, the internal flag and systemMgr are cleared and the method returns
            // before any feature manager is created or any receiver is registered.
            try {
                systemMgr.init(_initContext, stream);
            } catch (Exception e) {
                RaveLog.e(TAG, "Error initializing Rave Social SDK - " + e.getMessage());

                // Uses the caller's original context, not the application context. The error
                // dialog is shown at once only when an Activity was passed in; otherwise it waits
                // for the next onStart.
                queueExceptionForDisplay(context, e);
                initialized = false;
                systemMgr = null;

                RaveSystemManager.setIsInitializedInternal(false);

                if (listener != null) {
                    listener.onComplete(new RaveException(e));
                }
                return;
            }

            CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());

            // Feature manager initialization
            RaveLog.d(TAG, "Creating feature managers");

            usersManager = new RaveUsersManager(_initContext);

            // Loaded by name so the Facebook contacts class is optional at runtime. Any lookup or
            // construction failure is only logged and leaves contactsManager null, and the check
            // below then falls back to the plain manager.
            if (RaveSettings.getAsBoolean(RaveSettings.Facebook.AlwaysUseLiveContacts)) {
                try {
                    @SuppressWarnings("unchecked")
                    Class contactsManagerClass = Class.forName("co.midalor.sdk.login.FacebookLiveContactsManager");
                    Constructor<RaveContactsManager> contactsManagerConstructor = contactsManagerClass.getConstructor(Context.class);
                    contactsManager = contactsManagerConstructor.newInstance(_initContext);
                } catch (NoClassDefFoundError e) {
                    RaveLog.e(TAG, "Could not find class " + e.getMessage());
                } catch (ClassNotFoundException e) {
                    RaveLog.e(TAG, "Could not find class " + e.getMessage());
                } catch (NoSuchMethodException e) {
                    RaveLog.e(TAG, "Could not find method " + e.getMessage());
                } catch (InvocationTargetException e) {
                    RaveLog.e(TAG, "Could not find invocation target " + e.getMessage());
                } catch (InstantiationException e) {
                    RaveLog.e(TAG, "Could not instantiate " + e.getMessage());
                } catch (IllegalAccessException e) {
                    RaveLog.e(TAG, "Illegal access " + e.getMessage());
                }
            }

            if (contactsManager == null) {
                contactsManager = new RaveContactsManager(_initContext);
            }

            promotionsManager = new RavePromotionsManager(_initContext);
            leaderboardsManager = new RaveLeaderboardsManager(_initContext);
            achievementsManager = new RaveAchievementsManager(_initContext);
            sharingManager = new RaveSharingManager(_initContext);
            giftsManager = new RaveGiftsManager(_initContext);
            authenticationManager = new RaveAuthenticationManager(_initContext);
        }

        // Setup the progress display system
        if (_progressDisplay == null) {
            // A no-op display is installed only when none is set yet. A display registered through
            // setProgressDisplay before init is kept, and getProgress() does not return null from
            // here on unless null is set later.
            _progressDisplay = new RaveProgressDisplay() {
                @Override
                public void show(CharSequence title, CancelHandler cancelHandler) {
                }

                @Override
                public void setMessage(CharSequence message) {
                }

                @Override
                public void dismiss() {
                }
            };
        }

        // Everything from here on runs on every call that passes the already-initialized check.
        // The broadcast receivers registered here are kept so destroy() can unregister them.
        RaveImageManager.initialize(_initContext);

        XMLSceneViewFactory.getInstance().addBuilder("textfield", XMLTextFieldBuilder.class);

        // Register the broadcast receiver so we can process pending network
        // actions
        registerReceiver(new PendingActionSendingBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Register the broadcast receiver that reacts when the network becomes
        // available again
        registerReceiver(new ReinitOnNetworkAvailableBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter skinDownloadIntentFilter = new IntentFilter();
        skinDownloadIntentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        skinDownloadIntentFilter.addAction("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE");

        registerReceiver(new GGSkinDownloadResultBroadcastReceiver(), skinDownloadIntentFilter);

        // Start the config polling service
        ConfigAlarmServiceController.getInstance().initService(_initContext, getManager().getMediator(), getManager().getConfigManager());

        // We may be in airplane mode...don't flip out
        if (isNetworkAvailable(context)) {
            // Fetch the config bundle metadata before finishing the login
            // initialization; error code 411 is not treated as a failure
            systemMgr.getConfigManager().fetchConfigBundleMetadata(new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exception) {
                    // A 411 error code from the metadata fetch is handled like success, and
                    // initialization goes on normally.
                    if (exception == null || exception.getErrorCode() == 411) {
                        systemMgr.getLoginManager().onRaveInit(getListenerWithInit(listener));
                        return;
                    }

                    // On a config fetch failure the caller is told first. Login initialization
                    // still runs afterwards with no listener, so the session can come up even
                    // though the listener got an exception.
                    getListenerWithInit(listener).onComplete(exception);
                    systemMgr.getLoginManager().onRaveInit(null);
                }
            });
        }
        else {
            // When offline, the metadata fetch is still started but with no listener, and login
            // initialization runs at once without waiting for it.
            systemMgr.getConfigManager().fetchConfigBundleMetadata(null);
            systemMgr.getLoginManager().onRaveInit(getListenerWithInit(listener));
        }

        // The internal flag is set here, synchronously, but the public initialized flag is only
        // set when the login manager's init callback runs. isInitialized() can therefore still be
        // false for a while after this method returns.
        RaveSystemManager.setIsInitializedInternal(true);

        // Replays onStart for an activity that started before initialization, so the system
        // manager learns about the current activity.
        if (_started) {
            onStart(_lastActivity);
        }

    }

    private static RaveCompletionListener getListenerWithInit(final RaveCompletionListener listener) {
        return new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                // Set to true whether or not an exception came back, so isInitialized() means the
                // init sequence finished, not that it succeeded.
                initialized = true;
                if (listener != null) {
                    listener.onComplete(exception);
                }
            }
        };
    }

    private static void queueExceptionForDisplay(Context context, Throwable t) {
        _pendingDisplayException = t;
        if (context instanceof Activity) {
            displayPendingExceptions((Activity) context);
        }
    }

    /**
     * The dialog is shown once and the error cleared, so a later onStart does not show it again.
     */
    private static void displayPendingExceptions(Activity context) {
        if (_pendingDisplayException != null) {

            AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Rave Social Initialization Error")
                    .setMessage(_pendingDisplayException.getLocalizedMessage()).create();
            dialog.show();

            _pendingDisplayException = null;
        }

    }

    public static RaveLocale getLocale() {
        assertInitialized();

        Locale locale = _initContext.getResources().getConfiguration().locale;
        final String language = locale.getLanguage().toLowerCase();
        final String region = locale.getCountry().toLowerCase();
        // Both parts are lowercased. For example, an en-US locale gives "en_us", and a locale with
        // no country gives "en_".
        final String identifier = language + "_" + region;

        return new RaveLocale() {
            @Override
            public String getIdentifier() {
                return identifier;
            }

            @Override
            public String getRegion() {
                return region;
            }

            @Override
            public String getLanguage() {
                return language;
            }
        };
    }

    /**
     * Logs in the user using the provider if present
     * 
     * @param providerName
     *            The provider to log in with
     * @param listener
     *            The callback to be called when the login process is completed
     */
    public static void loginWith(final String providerName, final RaveLoginListener listener) {
        LoginProviderCallbackListener internal = new LoginProviderCallbackListener() {
            @Override
            public void onProfileRetrieved(LoginProviderProfile profile) {
            }

            @Override
            public void onLoginResult(LoginProvider provider, LoginProvider.LoginResult loginResult, LoginProvider.PostLoginResult postLoginResult) {
                // Detaches after the first result, so one login call notifies the listener at most
                // once. Results other than the five handled below leave the listener uncalled.
                provider.removeListener(this);
                switch (loginResult) {
                case CANCELED:
                case ERROR:
                case LOGIN_FAILED:
                    safeLogin(false, RaveException.exception("Login Failed"));
                    break;
                case LOGGED_IN:
                    safeLogin(true, null);
                    break;
                case NO_NETWORK:
                    safeLogin(false, new RaveNoNetworkException("No network connection"));
                    break;
                default:
                    break;
                }
            }

            // Reports the result without letting a failing callback escape
            private void safeLogin(boolean loginSucceeded, RaveException exception) {
                // Catching Throwable keeps an exception thrown by the caller's callback out of the
                // provider's notification path.
                try {
                    listener.onComplete(loginSucceeded, exception);
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onLogin callback for loginWith" + providerName + " for callback " + listener.getClass().getName(), t);
                }
            }
        };

        LoginProvider provider = getManager().getLoginProvider(providerName);
        if (provider == null) {
            listener.onComplete(false, RaveException.exception("No login provider found for " + providerName));
            return;
        }
        provider.addListener(internal);
        provider.login();
    }

    /**
     * Connects the current Rave account to the given provider, asking the user
     * how to resolve account conflicts when needed.
     * 
     * @param providerType
     *            The name of the provider to connect
     * @param listener
     *            The listener to be notified when the operation is complete
     */
    public static void connectTo(final String providerType, final RaveLoginListener listener) {
        // Offline is reported as completed=true together with a RaveNoNetworkException, so callers
        // must check the exception and not only the flag.
        if (isOfflineMode()) {
            if (listener != null) {
                listener.onComplete(true, new RaveNoNetworkException("Network not available"));
            }
            return;
        }

        final LoginProvider provider = getManager().getLoginProvider(providerType);
        if (provider != null) {

            LoginProviderCallbackListener loginListener = new LoginProviderCallbackListener() {
                protected boolean dismissProgress;

                @Override
                public void onProfileRetrieved(LoginProviderProfile profile) {
                }

                @Override
                public void onLoginResult(LoginProvider provider, LoginProvider.LoginResult loginResult, LoginProvider.PostLoginResult postLoginResult) {
                    // The listener detaches on every result. The conflict dialogs below re-attach
                    // it before retrying, so the retried connect reports back to this same
                    // listener.
                    provider.removeListener(this);
                    Log.i(TAG, "LoginResult " + provider.getDisplayName() + " " + loginResult + " " + postLoginResult);
                    // This flag is set just before a retried connect, so the progress shown for
                    // that retry is dismissed by the retry's result.
                    if (dismissProgress) {
                        getProgress().dismiss();
                        dismissProgress = false;
                    }

                    // If we're offline and we try to login -- what do we show?
                    if (loginResult == LoginProvider.LoginResult.NO_NETWORK && listener != null) {
                        listener.onComplete(true, new RaveNoNetworkException("Network not available"));
                        return;
                    }

                    switch (postLoginResult) {
                    case UNABLE_TO_CONNECT_RAVE_ALREADY_ASSOCIATED:
                        disassociateRaveConnection(provider);
                        break;
                    case UNABLE_TO_CONNECT_USER_ALREADY_ASSOCIATED:
                        // A conflict is resolved by auto-merge first, then by a forced connection
                        // if that is allowed, and otherwise by an error dialog.
                        if (RaveSettings.getAsBoolean(RaveSettings.General.AutoMergeOnConnect)) {
                            authenticationManager.mergeAccountWith(providerType, new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException exception) {
                                    if (exception != null) {
                                        // 459: the account is already merged into this one
                                        if (exception.getErrorCode() == 459) {
                                            if (listener != null) {
                                                listener.onComplete(true, null);
                                            }
                                        }
                                        else {
                                            if (listener != null) {
                                                listener.onComplete(false, exception);
                                            }
                                        }
                                        return;
                                    }

                                    if (listener != null) {
                                        listener.onComplete(true, null);
                                    }
                                }
                            });
                        }
                        else if (RaveSettings.getAsBoolean(RaveSettings.General.AllowForceDisconnect)) {
                            forceUserConnection(provider);
                        }
                        else {
                            showForceDisconnectIsNotAllowedDialog(provider);
                        }
                        break;
                    case CONNECTED_TO_EXISTING_RAVE_ACCOUNT:
                        try {
                            if (listener != null) {
                                listener.onComplete(true, null);
                            }
                        } catch (Throwable t) {
                            RaveLog.e(TAG, "Error calling onCompleted for connectTo" + providerType + " for callback " + listener.getClass().getName(), t);
                        }
                        break;
                    // Any other post-login result reports completed=true with a generic exception.
                    default:
                        if (listener != null) {
                            listener.onComplete(true, new RaveException("An error occurred"));
                        }
                        break;
                    }
                }

                private CharSequence getLocalizedString(CharSequence string) {
                    // Strings are resolved against whichever activity is current when each dialog
                    // is built.
                    return RaveAssetsContext.getInstance().getString(getManager().getCurrentActivity(), string);
                }

                private void disassociateRaveConnection(final LoginProvider provider) {
                    provider.addListener(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getManager().getCurrentActivity());

                    builder.setTitle(getLocalizedString("Account conflict"))
                            .setMessage(getLocalizedString("You previously logged in with a different") + " " + provider.getDisplayName() + " " + getLocalizedString("account") + ".  " + getLocalizedString("Do you want to connect this account instead?"))
                            .setPositiveButton(getLocalizedString("Change"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getProgress().show(getLocalizedString("Connecting your account"), new RaveProgressDisplay.CancelHandler() {
                                        @Override
                                        public void onCancel() {
                                            RaveLog.i(TAG, "Unhandled cancel");
                                        }
                                    });
                                    provider.disconnectFromExistingRaveAccount(new RaveCompletionListener() {
                                        @Override
                                        public void onComplete(RaveException exception) {
                                            if (exception != null) {
                                                RaveLog.e(TAG, "Error - " + exception.getMessage(), exception);
                                                getProgress().dismiss();
                                                if (listener != null) {
                                                    listener.onComplete(false, exception);
                                                }
                                                return;
                                            }
                                            // On success the progress stays up until the next
                                            // login result dismisses it. On a disconnect error it
                                            // is dismissed right here and the listener gets the
                                            // error.
                                            dismissProgress = true;
                                            provider.connectToExistingRaveAccount(false);
                                        }
                                    });
                                }
                            }).setNegativeButton(getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only logs the provider out; this listener,
                                    // re-attached above, stays registered on the provider.
                                    provider.logOut();
                                }
                            }).show();
                }

                private void forceUserConnection(final LoginProvider provider) {
                    provider.addListener(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getManager().getCurrentActivity());

                    builder.setTitle(getLocalizedString("Account conflict"))
                            .setMessage(getLocalizedString("Your") + " " + provider.getDisplayName() + " " + getLocalizedString("account is already connected to a different Rave account") + ". " + getLocalizedString("Would you like to connect it here instead?"))
                            .setPositiveButton(getLocalizedString("Change"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissProgress = true;
                                    // Retries with true, where the first attempt in connectTo
                                    // passes false.
                                    provider.connectToExistingRaveAccount(true);
                                }
                            }).setNegativeButton(getLocalizedString("Cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    provider.logOut();
                                }
                            }).show();
                }

                // The caller's listener is never called on this path. The only action is logging
                // the provider out when the dialog is confirmed.
                private void showForceDisconnectIsNotAllowedDialog(final LoginProvider provider) {
                    CharSequence errorText = getLocalizedString("Error");
                    String type = provider.getType();

                    // Only "Facebook" and "Google+" get a specific message key; any other provider
                    // type shows the generic "Error" text.
                    if (type.equals("Facebook")) {
                        errorText = RaveAssetsContext.getInstance().getString(getManager().getCurrentActivity(), "FBAccountAlreadyConnectedToAnotherRaveAccount");
                    }
                    else if (type.equals("Google+")) {
                        errorText = RaveAssetsContext.getInstance().getString(getManager().getCurrentActivity(), "GPAccountAlreadyConnectedToAnotherRaveAccount");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getManager().getCurrentActivity());
                    builder.setTitle(getLocalizedString("Account conflict")).setMessage(errorText).setPositiveButton(getLocalizedString("Ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            provider.logOut();
                        }
                    }).show();
                }

            };

            provider.addListener(loginListener);
            provider.connectToExistingRaveAccount(false);
        }
        else {
            // An unknown provider reports completed=false with no exception.
            try {
                if (listener != null) {
                    listener.onComplete(false, null);
                }
            } catch (Throwable t) {
                RaveLog.e(TAG, "Error calling onCompleted for connectTo" + providerType + " for callback " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Disconnects from the provider if connected
     * 
     * @param providerName
     *            The name of the provider to disconnect from
     * @param listener
     *            The listener that is to be notified when the operation is
     *            complete
     */
    public static void disconnectFrom(String providerName, final RaveCompletionListener listener) {
        LoginProvider provider = getManager().getLoginProvider(providerName);
        if (provider != null) {
            provider.disconnectFromExistingRaveAccount(listener);
        }
        else {
            // An unknown provider is only logged; the listener is never called.
            RaveLog.e(TAG, "No login provider found for " + providerName);
        }
    }

    /**
     * Asynchronously checks if a provider is ready
     * 
     * @param providerName
     *            The name of the provider to check on
     * @param listener
     *            The listener to be notified when the operation is complete
     */
    public static void checkReadinessOf(String providerName, LoginProvider.RaveReadinessListener listener) {
        LoginProvider provider = getManager().getLoginProvider(providerName);
        if (provider != null) {
            provider.checkReadiness(listener);
        }
        else {
            // An unknown provider is only logged; the listener is never called.
            RaveLog.e(TAG, "No login provider found for " + providerName);
        }
    }

    /**
     * Synchronous call to check the state of a provider. This may not reflect
     * the actual state of the provider
     * 
     * @param providerName
     *            The provider to check state on
     * @return True if the provider is ready, false if it is not or was not
     *         found
     */
    public static boolean isProviderReady(String providerName) {
        LoginProvider provider = getManager().getLoginProvider(providerName);
        if (provider != null) {
            return provider.isReady();
        }
        else {
            RaveLog.e(TAG, "No login provider found for " + providerName);
            return false;
        }
    }

    public static RaveUser getCurrentUser() {
        return usersManager.getCurrent();
    }

    public static boolean isLoggedIn() {
        assertInitialized();

        return systemMgr.getLoginManager().isSessionActive();
    }

    public static boolean isLoggedInAsGuest() {
        assertInitialized();

        return systemMgr.getLoginManager().isSessionActive() && systemMgr.getLoginManager().isAnonymous();
    }

    public static boolean isPersonalized() {
        assertInitialized();

        // Returns false rather than throwing when there is no active session or no current user.
        if (isLoggedIn() && getCurrentUser() != null) {
            return getCurrentUser().getAccountState().equals(RaveUser.RaveUserState.PERSONALIZED);
        }
        return false;
    }

    public static boolean isAuthenticated() {
        assertInitialized();

        if (isLoggedIn() && getCurrentUser() != null) {
            // Returns false rather than throwing when there is no active session or no current
            // user.
            return getCurrentUser().getAccountState().equals(RaveUser.RaveUserState.AUTHENTICATED);
        }
        return false;
    }

    public static boolean isDebugMode() {
        return isDebugMode;
    }

    /**
     * Logs out the user
     * <p>
     * Deletes the current session and clears the cached login state.
     * </p>
     */
    public static void logOut() {
        logOut(null);
    }

    /**
     * Logs out the user
     * <p>
     * Deletes the current session and clears the cached login state.
     * </p>
     * 
     * @param listener
     *            The listener you'd like to be notified upon completion
     */
    public static void logOut(final RaveCompletionListener listener) {
        assertInitialized();

        // The session is deleted before the login manager clears its cached login state.
        systemMgr.getAuthManager().deleteSession();
        systemMgr.getLoginManager().logOutAndClearCache(listener);
    }

    /**
     * Returns the connection status to Rave Social.
     * 
     * @return True if Rave Social is in offline mode, FALSE if the network is
     *         available
     */
    public static boolean isOfflineMode() {
        return !NetworkUtils.isNetworkConnected();
    }

    /**
     * Internal use only, please don't call this method. Bad things can happen.
     * 
     * @return The system manager
     */
    public static RaveSystemManager getManager() {
        assertInitialized();
        return systemMgr;
    }

    /**
     * Add custom xml view builder to MidaLor.
     * <p>
     * Rave Social uses a custom view inflation system similar to how Android
     * inflates views via XML. You can add your own views using this method. All
     * you have to do is add the builder you have made that implements
     * <code>IXMLSceneConcreteViewBuilder</code>
     * 
     * @param name
     *            Name of the custom tag you are creating.
     * @param cls
     *            Builder class that implements
     *            <code>IXMLSceneConcreteViewBuilder</code>.
     */
    public static void addCustomViewBuilder(String name, Class<? extends IXMLSceneConcreteViewBuilder> cls) {
        XMLSceneViewFactory.getInstance().addBuilder(name, cls);
    }

    /**
     * Add custom xml view attribute to MidaLor.
     * <p>
     * Rave Social uses a custom view attribute system similar to how Android
     * inflates views via XML. You can add your own view attributes using this
     * method. All you have to do is add the view attribute you created that
     * implements <code>IXMLSceneAttribute</code>
     * 
     * @param name
     *            Name of the custom attribute you are adding.
     * @param cls
     *            Attribute class that implements
     *            <code>IXMLSceneAttribute</code>.
     */
    public static void addCustomViewAttribute(String name, Class<? extends IXMLSceneAttribute> cls) {
        XMLSceneAttributeFactory.getInstance().addAttribute(name, cls);
    }

    /**
     * Returns the currently defined progress display handler for Rave Social
     * 
     * @return The progress display
     */
    public static RaveProgressDisplay getProgress() {
        return _progressDisplay;
    }

    /**
     * Registers the progress display for use during the Rave Social lifecycle.
     * 
     * @param progress
     *            The progress display you will register
     */
    public static void setProgressDisplay(RaveProgressDisplay progress) {
        // Replaces the display outright; passing null makes getProgress() return null.
        _progressDisplay = progress;
    }

    /**
     * Indicates if the MidaLor SDK has been initialized. Use this while
     * developing to make sure you are calling MidaLor methods AFTER the
     * initialize method has completed as initialize is <i>extremely</i>
     * asynchronous.
     * 
     * @return True if initialized else false
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /** Registers a receiver on the init context and keeps it for destroy() to unregister. */
    private static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        _receivers.add(receiver);
        _initContext.registerReceiver(receiver, filter);
    }

    private static void assertInitialized() {
        // Checks only systemMgr. It passes as soon as init has started, well before isInitialized()
        // turns true.
        if (systemMgr == null) {
            throw new RuntimeException("You must call MidaLor.initialize() before any other methods");
        }
    }

    /**
     * Registers a RaveLoginStatusListener with the system. Should you register
     * multiple listeners with the same feature, only the latest one registered
     * will receive callbacks
     * 
     * @param listener
     *            The RaveLoginStatusListener to listen for login events
     */
    public static void setLoginListener(RaveLoginStatusListener listener) {
        if (systemMgr == null) {
            // Before init only one listener is held, so a later call replaces it before the
            // hand-off in initialization.
            _loginListener = listener;
        }
        else {
            systemMgr.setLoginListener(listener);
        }
    }

    // --- Activity Lifecycle Management ---
    /**
     * Called when your activity has started. This should always be called when
     * your activity becomes visible.
     * <p>
     * Recommended practice in your Activity:
     * <pre>
     * {@code
     * 
     * <b>public class</b> TheActivity <b>extends</b> Activity {}
     *      <b>protected void</b> onStart() {
     *          super.onStart();
     *          MidaLor.onStart(<b>this</b>)
     *      }
     *      . . .
     * {@code}
     * </pre>
     * 
     * @param activity
     *            The activity that has started
     */
    public static void onStart(Activity activity) {
        displayPendingExceptions(activity);
        if (RaveSystemManager.isInitializedInternal()) {
            if (systemMgr != null) {
                systemMgr.onStart(activity);
            }
        }

        // Recorded even before initialization, so initializeRaveWithConfig can replay the start
        // for this activity.
        _started = true;
        _lastActivity = activity;
    }

    /**
     * Called when your activity has been stopped. This should always be called when
     * your activity is no longer visible.
     * <p>
     * Recommended practice in your Activity:
     * <pre>
     * {@code
     * 
     * <b>public class</b> TheActivity <b>extends</b> Activity {}
     *      <b>protected void</b> onStop() {
     *          super.onStop();
     *          MidaLor.onStop()
     *      }
     *      . . .
     * {@code}
     * </pre>
     */
    public static void onStop() {
        if (RaveSystemManager.isInitializedInternal()) {
            if (systemMgr != null) {
                systemMgr.onStop();
            }
        }

        // Only the flag is cleared; _lastActivity keeps its reference until destroy().
        _started = false;
    }
    
    public static boolean isNetworkAvailable(Context context) {
        // The context argument is ignored; the answer comes from NetworkUtils alone.
        return NetworkUtils.isNetworkConnected();
    }

    /***
     * Logs in the user as a guest
     * <p>
     * To log the guest out, use the {@link MidaLor#logOut()} function.
     * </p>
     * 
     * @param listener
     *            A listener to be notifed when the operation is complete
     * @throws RuntimeException
     *             If the RaveAutoGuestLogin setting is true
     */
    public static void loginAsGuest(RaveCompletionListener listener) {
        assertInitialized();
        // Manual guest login is refused while the RaveAutoGuestLogin setting is on. This check
        // runs after the initialization assertion.
        if (RaveSettings.getAsBoolean("RaveAutoGuestLogin")) {
            throw new RuntimeException("Can not manually call loginAsGuest when RaveAutoGuestLogin is set to true");
        }

        if (systemMgr != null) {
            systemMgr.getLoginManager().loginAsGuest(listener);
        }
    }

    /**
     * Sets the RootViewSource
     * 
     * @param source
     *            The root view source to use for obtaining root views
     */
    public static void setRootViewSource(RootViewSource source) {
        assertInitialized();

        if (systemMgr != null) {
            systemMgr.setRootViewSource(source);
        }
    }

    /**
     * Returns the string representation of the android device ID. Note that
     * this may be different in certain conditions
     * 
     * @return The id of the device as a string
     */
    public static String getDeviceId() {
        assertInitialized();

        if (systemMgr != null) {
            return systemMgr.getAuthManager().getDeviceId();
        }

        return null;
    }

    public static void addLoginProvider(LoginProvider loginProvider) {
        if (loginProvider == null) {
            return;
        }

        if (systemMgr == null) {
            boolean has = false;
            // Providers are unique by getType(). The first provider registered for a type wins,
            // both before and after init, and later ones are dropped without notice.
            for (LoginProvider lp : _providerQueue) {
                if (lp.getType().equals(loginProvider.getType())) {
                    has = true;
                    break;
                }
            }

            if (!has) {
                _providerQueue.add(loginProvider);
            }

        }
        else {
            if (systemMgr.getLoginProvider(loginProvider.getType()) == null) {
                systemMgr.addLoginProvider(loginProvider);
            }
        }
    }

}
