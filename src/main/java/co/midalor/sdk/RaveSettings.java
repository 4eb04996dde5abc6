package co.midalor.sdk;

import android.util.Patterns;

import co.midalor.sdk.system.RaveSystemManager;
import co.midalor.util.logger.RaveLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Describes the configuration settings for Rave Social.
 *
 * Details on some specific settings:
 *
 *
 *  <dl>
 *      <dt><b>RaveAutoSyncInterval</b></dt>
 *      <dd>This describes the minimum amount of time (in seconds) in between automatic background syncings of the rave system.
 *          The default setting is 21600 (6 hours).</dd>
 *
 *      <dt><b>RaveDefaultResourcesPath</b></dt>
 *      <dd>This describes the default path to personalization resources that are shipped with the app itself.</dd>
 *
 *  </dl>
 */
public class RaveSettings {

  /**
   * General Settings
   *
   */

  public static final class General {

    /**
     * Passes its own class so each key is prefixed with "RaveSettings.General.".
     */
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(General.class, setting);
    }

    /**
     * String specifying the Rave Application ID used to uniquely identify this app within Rave's ecosystem
     */
    public static final String ApplicationID=keyPath("ApplicationID");

    /**
     * String specifying the Rave Server URL used for talking to Rave
     */
    public static final String ServerURL=keyPath("ServerURL");

    /** 
     * Integer specifying the minimum amount of time to automatically sync with the server
     */
    public static final String AutoSyncInterval=keyPath("AutoSyncInterval");

    /**
     * Boolean describing whether we should initially authenticate as a guest if we do not have any previously authenticated user on record
     */
    public static final String AutoGuestLogin=keyPath("AutoGuestLogin");

    /**
     * Boolean describing whether we should initially authenticate to another App of the current
     * Rave developer, if we do not have any previously authenticated user on record.
     */
    public static final String AutoCrossAppLogin=keyPath("AutoCrossAppLogin");

    /**
     * Boolean describing whether new configurations received from the server via auto sync should be automatically installed
     */
    public static final String AutoInstallConfigUpdates=keyPath("AutoInstallConfigUpdates");

    /**
     * String describing the default logging level of Rave.  Must be one of quiet, error, warn, info, verbose, debug
     */
    public static final String LogLevel=keyPath("LogLevel");

    /**
    * Boolean describing whether we allow a rave overlay window to force disconnect a rave system from a third-party provider.
    */
    public static final String AllowForceDisconnect=keyPath("AllowForceDisconnect");

    /**
     * Integer describing the time in milliseconds until we error out on a non-responsive http request
     */
    public static final String NetworkTimeout=keyPath("NetworkTimeout");

    /**
     * Integer describing the minimum amount of time (in seconds) that must elapse between updates of phone contacts on the server
     */
    public static final String PhoneContactsUpdateInterval=keyPath("PhoneContactsUpdateInterval");

    /**
     * Integer describing the minimum amount of time (in seconds) that must elapse between checks for a new config on the server
     */
    public static final String ConfigUpdateInterval=keyPath("ConfigUpdateInterval");

    /**
     * The base username to use when making users
     */
    public static final String DefaultNewUserName=keyPath("DefaultNewUserName");

    /**
     * The "ThirdPartySource" string to use when doing cross-app linking between applications.
     */
    public static final String ThirdPartySource=keyPath("ThirdPartySource");

    /*
     * The default resource path to load personalization settings from
     */
    public static final String DefaultResourcesPath=keyPath("DefaultResourcesPath");

    /*
     * Whether we should automatically send any gift credits that come in on a granted request.
     */
    public static final String AutoSendGiftOnGrantedRequest=keyPath("AutoSendGiftOnGrantedRequest");

    /*
     * The host name to use for the scene server
     */
    public static final String SceneServerHost=keyPath("SceneServerHost");
    /**
     * Whether we should automatically merge the user account when the user logs in and we discover
     * two separate accounts linked to them that had been touched.
     */
    public static final String AutoMergeOnConnect=keyPath("AutoMergeOnConnect");
  }

  public static final class Twitter{
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(Twitter.class, setting);
    }

    /**
     * The consumer key that we should use for twitter.
     */
    public static final String ConsumerKey=keyPath("ConsumerKey");

    /**
     * The consumer secret that we should use for twitter.
     */
    public static final String ConsumerSecret=keyPath("ConsumerSecret");

    /**
     * The callback url that we should use for twitter.
     */
    public static final String CallbackURL=keyPath("CallbackURL");

    /**
     * Whether to fall back to web authentication if authenticating natively fails
     */
    public static final String AllowWebAuthFallback=keyPath("AllowWebAuthFallback");
  }

  public static final class WelcomeBackToast {
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(WelcomeBackToast.class, setting);
    }
    /**
     * Determines whether to display the welcome back toast on application start up
     */
    public static final String ShowOnAppStartup=keyPath("ShowOnAppStartup");
    /**
     * Determines whether to display the welcome back toast when a user authenticates
     */
    public static final String ShowOnAuthentication=keyPath("ShowOnAuthentication");
    /**
     * Determines whether to display the welcome back toast when a user selects a custom character
     */
    public static final String ShowOnPersonalization=keyPath("ShowOnPersonalization");
  }

  public static final class Facebook {
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(Facebook.class, setting);
    }

    /**
     * Boolean describing whether we should automatically pull facebook contacts on when connecting facebook
     */
    public static final String AutoUpdateContactsOnConnect=keyPath("AutoUpdateContactsOnConnect");

    /**
     * Integer describing the minimum amount of time (in seconds) that must elapse between updates of facebook contacts on the server
     */
    public static final String ContactsUpdateInterval=keyPath("ContactsUpdateInterval");

    /**
     * String describing the Facebook Application ID to use that matches up with the Facebook Application SDK in use.
     */
    public static final String ApplicationId=keyPath("ApplicationId");

    /**
     * String describing the comma (no spaces) separated list of Facebook read permissions to request (e.g., friends_about_me,friends_birthday,friends_location)
     */
    public static final String ReadPermissions=keyPath("ReadPermissions");

    /**
     * Boolean describing whether we should only prefer live contacts from Facebook when available.
     */
    public static final String AlwaysUseLiveContacts=keyPath("AlwaysUseLiveContacts");

    /**
     * Boolean describing whether we should use the Facebook Graph API v1 instead of v2.
     * This setting is no longer supported; setting it raises an exception.
     */
    public static final String UseGraphAPIv1=keyPath("UseGraphAPIv1");
  }

  public static final class GooglePlus {
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(GooglePlus.class, setting);
    }

    /**
     * Boolean describing whether we should automatically pull google plus contacts on when connecting google plus
     */
    public static final String AutoUpdateContactsOnConnect=keyPath("AutoUpdateContactsOnConnect");

    /**
     * Integer describing the minimum amount of time (in seconds) that must elapse between updates of google plus contacts on the server
     */
    public static final String ContactsUpdateInterval=keyPath("ContactsUpdateInterval");

    /**
     * The Google Plus client ID for the application.
     */
    public static final String ClientID=keyPath("ClientID");

    /**
     * The Google Plus content URL for an app content key.
     */
    public static final String ShareContentURL=keyPath("ShareContentURL");
  }

  public static final class IOS {
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(IOS.class, setting);
    }

    /**
     * Boolean describing whether we bring up game center's login screen on start up or
     * only when the user taps on a rave button
     */
    public static final String InitGameCenterOnStartUp=keyPath("InitGameCenterOnStartUp");

    /**
     * String describing the base bundle ID name to use for the app (i.e., com.appid)
     */
    public static final String BundleName=keyPath("BundleName");

	/**
	* Setting this property to "true" specifies that the advertising identifier (IDFA) should be used
	* instead of a generated uuid for the device ID.
	*/
	public static final String UseIDFAForDeviceID=keyPath("UseIDFAForDeviceID");
  }

  public static final class Android {
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(Android.class, setting);
    }

    /**
     * Boolean describing whether non-resizable dialogs will use a gray overlay and be centered.
     */
    public static final String UseDialogOverlay=keyPath("UseDialogOverlay");
  }

  public static final class BigFish {
    protected static final String keyPath(String setting) {
      return KeyGenerator.keyPath(BigFish.class, setting);
    }

    /**
     * String with the base address of the BigFish sign-in service, e.g. "https://susi.example.com/api".
     */
    public static final String SusiURL=keyPath("SusiURL");
  }

  /*
   * Legacy keys, still accepted as fallbacks for the keys in the nested classes.
   */
  /**@deprecated This key is deprecated, please use ({@link Facebook#AutoUpdateContactsOnConnect}) */
  @Deprecated
  public static final String RaveFBAutoUpdateContactsOnConnect = "RaveFBAutoUpdateContactsOnConnect";
  /**@deprecated This key is deprecated, please use ({@link Facebook#ContactsUpdateInterval}) */
  @Deprecated
  public static final String RaveFBContactsUpdateInterval = "RaveFBContactsUpdateInterval";
  /**@deprecated This key is deprecated, please use ({@link Facebook#ApplicationId}) */
  @Deprecated
  public static final String RaveFBApplicationId = "RaveFBApplicationId";
  /**@deprecated This key is deprecated, please use ({@link Facebook#ReadPermissions}) */
  @Deprecated
  public static final String RaveFBReadPermissions = "RaveFBReadPermissions";
  /**@deprecated This key is deprecated, please use ({@link Facebook#UseGraphAPIv1}) */
  @Deprecated
  public static final String RaveFBUseGraphAPIv1 = "RaveFBUseGraphAPIv1";
  

  /**@deprecated This key is deprecated, please use ({@link Facebook#AlwaysUseLiveContacts}) */
  @Deprecated
  public static final String RaveFBAlwaysUseLiveContacts = "RaveFBAlwaysUseLiveContacts";

  /**@deprecated This key is deprecated, please use ({@link Twitter#ConsumerKey}) */
  @Deprecated
  public static final String RaveTWConsumerKey = "RaveTWConsumerKey";
  /**@deprecated This key is deprecated, please use ({@link Twitter#ConsumerSecret}) */
  @Deprecated
  public static final String RaveTWConsumerSecret = "RaveTWConsumerSecret";
  /**@deprecated This key is deprecated, please use ({@link Twitter#CallbackURL}) */
  @Deprecated
  public static final String RaveTWCallbackURL = "RaveTWCallbackURL";
  /**@deprecated This key is deprecated, please use ({@link Twitter#AllowWebAuthFallback}) */
  @Deprecated
  public static final String RaveTWAllowWebAuthFallback = "RaveTWAllowWebAuthFallback";

  /**@deprecated This key is deprecated, please use ({@link GooglePlus#AutoUpdateContactsOnConnect}) */
  @Deprecated
  public static final String RaveGPlusAutoUpdateContactsOnConnect = "RaveGPlusAutoUpdateContactsOnConnect";
  /**@deprecated This key is deprecated, please use ({@link GooglePlus#ContactsUpdateInterval}) */
  @Deprecated
  public static final String RaveGplusContactsUpdateInterval = "RaveGplusContactsUpdateInterval";
  /**@deprecated This key is deprecated, please use ({@link GooglePlus#ClientID}) */
  @Deprecated
  public static final String RaveGplusClientID = "RaveGplusClientID";
  /**@deprecated This key is deprecated, please use ({@link GooglePlus#ShareContentURL}) */
  @Deprecated
  public static final String RaveGplusShareContentURL = "RaveGplusShareContentURL";

  /**@deprecated This key is deprecated, please use ({@link General#ApplicationID}) */
  @Deprecated
  public static final String RaveApplicationID = "RaveApplicationID";
/**@deprecated This key is deprecated, please use ({@link General#ServerURL}) */
  @Deprecated
  public static final String RaveServerURL = "RaveServerURL";
  /**@deprecated This key is deprecated, please use ({@link General#AutoSyncInterval}) */
  @Deprecated
  public static final String RaveAutoSyncInterval = "RaveAutoSyncInterval";
  /**@deprecated This key is deprecated, please use ({@link General#AutoGuestLogin}) */
  @Deprecated
  public static final String RaveAutoGuestLogin = "RaveAutoGuestLogin";
  /**@deprecated This key is deprecated, please use ({@link General#AutoCrossAppLogin}) */
  @Deprecated
  public static final String RaveAutoCrossAppLogin = "RaveAutoCrossAppLogin";
  /**@deprecated This key is deprecated, please use ({@link General#LogLevel}) */
  @Deprecated
  public static final String RaveLogLevel = "RaveLogLevel";
  /**@deprecated This key is deprecated, please use ({@link General#AllowForceDisconnect}) */
  @Deprecated
  public static final String RaveAllowForceDisconnect = "RaveAllowForceDisconnect";
  /**@deprecated This key is deprecated, please use ({@link General#AutoInstallConfigUpdates}) */
  @Deprecated
  public static final String RaveAutoInstallConfigUpdates = "RaveAutoInstallConfigUpdates";
  /**@deprecated This key is deprecated, please use ({@link General#NetworkTimeout}) */
  @Deprecated
  public static final String RaveNetworkTimeout = "RaveNetworkTimeout";
  /**@deprecated This key is deprecated, please use ({@link General#PhoneContactsUpdateInterval}) */
  @Deprecated
  public static final String RavePhoneContactsUpdateInterval = "RavePhoneContactsUpdateInterval";
  /**@deprecated This key is deprecated, please use ({@link General#ConfigUpdateInterval}) */
  @Deprecated
  public static final String RaveConfigUpdateInterval = "RaveConfigUpdateInterval";
  /**@deprecated This key is deprecated, please use ({@link General#DefaultNewUserName}) */
  @Deprecated
  public static final String RaveDefaultNewUserName = "RaveDefaultNewUserName";
  /**@deprecated This key is deprecated, please use ({@link General#ThirdPartySource}) */
  @Deprecated
  public static final String RaveThirdPartySource = "RaveThirdPartySource";
  /**@deprecated This key is deprecated, please use ({@link General#DefaultResourcesPath}) */
  @Deprecated
  public static final String RaveDefaultResourcesPath = "RaveDefaultResourcesPath";
  /**@deprecated This key is deprecated, please use ({@link General#AutoSendGiftOnGrantedRequest}) */
  @Deprecated
  public static final String RaveAutoSendGiftOnGrantedRequest = "RaveAutoSendGiftOnGrantedRequest";
  /**@deprecated This key is deprecated, please use ({@link General#SceneServerHost}) */
  @Deprecated
  public static final String RaveSceneServerHost = "RaveSceneServerHost";

  /**@deprecated This key is deprecated, please use ({@link IOS#BundleName}) */
  @Deprecated
  public static final String RaveIOSBundleName = "RaveIOSBundleName";
  /**@deprecated This key is deprecated, please use ({@link IOS#InitGameCenterOnStartUp}) */
  @Deprecated
  public static final String RaveInitGameCenterOnStartUp = "RaveInitGameCenterOnStartUp";
  /**@deprecated This key is deprecated, please use ({@link IOS#UseIDFAForDeviceID}) */
  @Deprecated
  public static final String RaveIOSUseIDFAForDeviceID = "RaveIOSUseIDFAForDeviceID";
  /**@deprecated This key is deprecated, please use ({@link Android#UseDialogOverlay}) */
  @Deprecated
  public static final String RaveAndroidUseDialogOverlay = "RaveAndroidUseDialogOverlay";
  /**@deprecated This key is deprecated, please use ({@link BigFish#SusiURL}) */
  @Deprecated
  public static final String BigFishSusiURL = "BigFishSusiURL";

  private static class KeyGenerator {
    /**
     * Builds keys such as "RaveSettings.General.ApplicationID" from the simple class name, so
     * renaming a nested class changes every key string it produces.
     */
    public static String keyPath(Class<?> settingsClass, String setting ) {
      return "RaveSettings." + settingsClass.getSimpleName() +"." + setting;
    }
  }
  /**
   * Registers one RaveSetting under its primary key and, when a legacy key is given, under that
   * key as well. Both map entries hold the same object, so a value set through either key is read
   * back through both. A null fallback means the setting has no legacy name.
   */
  public static void addSetting(String key, String fallback, RaveSetting setting) {
    settings.put(key, setting);
    if ( fallback != null ) {
      settings.put(fallback, setting);
      fallbackToPrimaryKeys.put(fallback, key);
    }
  }

  /**
   * Static initializers run in textual order, so these maps exist before the static block below
   * calls addSetting. Moving that block above these declarations would leave settings null while
   * it runs.
   */
  static private HashMap<String, RaveSetting> settings = new HashMap<String, RaveSetting>();

  private static HashMap<String, List<RaveSettingListener>> listeners =
    new HashMap<String, List<RaveSettingListener>>();

  private static HashMap<String, String> fallbackToPrimaryKeys = new HashMap<String, String>();
  private static HashMap<String, Boolean> warnedFallback = new HashMap<String, Boolean>();

  static {
    //General
    addSetting(General.ApplicationID,
                            RaveApplicationID,
                    new RaveSetting(SettingType.STRING, true, null,
                            new UUIDValidator()));
    // The validators run in this order, and the first failure stops the set. The domain check only
    // logs an error.
    addSetting(General.ServerURL,
                            RaveServerURL,
                            new RaveSetting(SettingType.STRING, true, null,
                                    new URLValidator(true, true), new RaveServerDomainValidator()));   
    // 21600 s is 6 hours, which lies inside the permitted range of 3600 s (1 hour) to 86400 s (1
    // day). 0 disables syncing.
    addSetting(General.AutoSyncInterval,
                            RaveAutoSyncInterval,
                            new RaveSetting(SettingType.INTEGER, false, "21600",
                                    new NumericRangeValidator(0, 3600, 86400) ));
    // Settings using PostInitValidator can only be changed before RaveSystemManager reports that
    // initialization is done.
    addSetting(General.AutoGuestLogin,
                            RaveAutoGuestLogin,
                            new RaveSetting(SettingType.BOOLEAN, false, "true",
                                    new PostInitValidator()));
    addSetting(General.AutoCrossAppLogin,
                            RaveAutoCrossAppLogin,
                            new RaveSetting(SettingType.BOOLEAN, false, "true",
                                    new PostInitValidator()));
    addSetting(General.AutoInstallConfigUpdates,
                            RaveAutoInstallConfigUpdates,
                            new RaveSetting(SettingType.BOOLEAN, false, "true"));
    addSetting(General.LogLevel,
                            RaveLogLevel,
                            new RaveSetting(SettingType.STRING, false, "error",
                                    new StringArrayValidator("quiet", "error", "warn", "info", "verbose", "debug")));
    addSetting(General.AllowForceDisconnect,
                            RaveAllowForceDisconnect,
                            new RaveSetting(SettingType.BOOLEAN, false, "false"));
    // The default of 30000 ms is 30 s. The range is 0 to 60000 inclusive, and there is no separate
    // off value.
    addSetting(General.NetworkTimeout,
                            RaveNetworkTimeout,
                            new RaveSetting(SettingType.INTEGER, false, "30000",
                                    new NumericRangeValidator(0, 60000)));
    addSetting(General.PhoneContactsUpdateInterval,
                            RavePhoneContactsUpdateInterval,
                            new RaveSetting(SettingType.INTEGER, false, "21600",
                                    new NumericRangeValidator(0, 3600, 86400)));
    addSetting(General.ConfigUpdateInterval,
                            RaveConfigUpdateInterval,
                            new RaveSetting(SettingType.INTEGER, false, "21600",
                                    new NumericRangeValidator(0, 3600, 86400)));
    addSetting(General.DefaultNewUserName,
                            RaveDefaultNewUserName,
                            new RaveSetting(SettingType.STRING, false, "sockmonkey"));
    addSetting(General.ThirdPartySource,
                            RaveThirdPartySource,
                            new RaveSetting(SettingType.STRING, false, null));
    addSetting(General.DefaultResourcesPath,
                            RaveDefaultResourcesPath,
                            new RaveSetting(SettingType.STRING, false, null));
    addSetting(General.AutoSendGiftOnGrantedRequest,
                            RaveAutoSendGiftOnGrantedRequest,
                            new RaveSetting(SettingType.BOOLEAN, false, "true"));
    addSetting(General.SceneServerHost,
                            RaveSceneServerHost,
                            new RaveSetting(SettingType.STRING, false, null,
                                    new URLValidator(false,false)));
    // No legacy key exists for this setting, so only the primary name is registered.
    addSetting(General.AutoMergeOnConnect,
                            null,
                            new RaveSetting(SettingType.BOOLEAN, false, "false"));

    // Toast
    addSetting(WelcomeBackToast.ShowOnAppStartup,
               null,
               new RaveSetting(SettingType.BOOLEAN, false, "true"));
    addSetting(WelcomeBackToast.ShowOnAuthentication,
               null,
               new RaveSetting(SettingType.BOOLEAN, false, "true"));
    addSetting(WelcomeBackToast.ShowOnPersonalization,
               null,
               new RaveSetting(SettingType.BOOLEAN, false, "true"));
    
    //Facebook
    addSetting(Facebook.AutoUpdateContactsOnConnect,
                            RaveFBAutoUpdateContactsOnConnect,
                            new RaveSetting(SettingType.BOOLEAN, false, "true"));
    addSetting(Facebook.ContactsUpdateInterval,
                            RaveFBContactsUpdateInterval,
                            new RaveSetting(SettingType.INTEGER, false, "21600",
                                    new NumericRangeValidator(0, 3600, 86400)));
    addSetting(Facebook.ApplicationId,
                            RaveFBApplicationId,
                            new RaveSetting(SettingType.STRING, false, null));
    addSetting(Facebook.ReadPermissions,
                            RaveFBReadPermissions,
                            new RaveSetting(SettingType.STRING, false, null));              
    addSetting(Facebook.AlwaysUseLiveContacts,
                            RaveFBAlwaysUseLiveContacts,
                            new RaveSetting(SettingType.BOOLEAN, false, "false",
                                    new PostInitValidator()));
    // UnsupportedSettingValidator rejects every non-null value, so only the default "false" can
    // ever be read. Clearing the setting with null is still allowed.
    addSetting(Facebook.UseGraphAPIv1,
                            RaveFBUseGraphAPIv1,
                            new RaveSetting(SettingType.BOOLEAN, false, "false",
                                new UnsupportedSettingValidator("Please consult the documentation on migrating to Facebook Graph API v2."))
                                );

    // Twitter
    addSetting(Twitter.ConsumerKey,
               RaveTWConsumerKey,
               new RaveSetting(SettingType.STRING, false, null));
    addSetting(Twitter.ConsumerSecret,
               RaveTWConsumerSecret,
               new RaveSetting(SettingType.STRING, false, null));
    addSetting(Twitter.CallbackURL,
               RaveTWCallbackURL,
               new RaveSetting(SettingType.STRING, false, null));
    addSetting(Twitter.AllowWebAuthFallback,
               RaveTWAllowWebAuthFallback,
               new RaveSetting(SettingType.BOOLEAN, false, "true"));
    
    //Google Plus    
    addSetting(GooglePlus.AutoUpdateContactsOnConnect,
                            RaveGPlusAutoUpdateContactsOnConnect,
                            new RaveSetting(SettingType.BOOLEAN, false, "true"));
    addSetting(GooglePlus.ContactsUpdateInterval,
                            RaveGplusContactsUpdateInterval,
                            new RaveSetting(SettingType.INTEGER, false, "21600",
                                    new NumericRangeValidator(0, 3600, 86400)));
    addSetting(GooglePlus.ClientID,
                            RaveGplusClientID,
                            new RaveSetting(SettingType.STRING, false, null));
    addSetting(GooglePlus.ShareContentURL,
                            RaveGplusShareContentURL,
                            new RaveSetting(SettingType.STRING, false, null,
                                    new URLValidator(false,true)));
    
    //IOS
    addSetting(IOS.InitGameCenterOnStartUp, 
                            RaveInitGameCenterOnStartUp,
                            new RaveSetting(SettingType.BOOLEAN, false, "false",
                                    new PostInitValidator()));  
    addSetting(IOS.BundleName,
                            RaveIOSBundleName,
                            new RaveSetting(SettingType.STRING, false, null));
    addSetting(IOS.UseIDFAForDeviceID,
                            RaveIOSUseIDFAForDeviceID,
                            new RaveSetting(SettingType.BOOLEAN, false, "false"));
                            
    //Android
    addSetting(Android.UseDialogOverlay,
                            RaveAndroidUseDialogOverlay,
                            new RaveSetting(SettingType.BOOLEAN, false, "false"));														 

    //BigFish
    addSetting(BigFish.SusiURL,
                            BigFishSusiURL,
                            new RaveSetting(SettingType.STRING, false, null));

    // This loop must run after the last addSetting call. legacyWarning unboxes
    // warnedFallback.get(key) for every key in fallbackToPrimaryKeys, so each legacy key needs an
    // entry here, and a key registered after this loop has none.
    for ( String fallback : fallbackToPrimaryKeys.keySet() ) {
      warnedFallback.put(fallback, false);
    }
  }

  /**
   * Warns once per legacy key whenever a setter uses a deprecated name. Primary and unknown keys
   * do nothing here.
   */
  private static void legacyWarning(String key) {
    String primaryKey = fallbackToPrimaryKeys.get(key);
    // if we had a primary key and we haven't seen this before then warn
    if ( primaryKey != null && warnedFallback.get(key) == false) {
      // The flag is set before logging so each legacy key warns at most once. reset does not clear
      // these flags.
      warnedFallback.put(key, true);
      RaveLog.w("RaveSettings","Found deprecated key " + key + ", please use " + primaryKey + " instead");
    }
  }

  /**
   * Sets a string value for a specific setting.  These settings are not used until MidaLor is
   * initialized.
   * @param key       The unique id for the setting
   * @param value     The string value for the setting
   * @throws RaveSettingException
   */
  public static void set(String key, String value) throws RaveSettingException {
    // For an unknown key there is no mapping and so no warning, and checkExistence then throws.
    legacyWarning(key);
    checkExistence(key);
    RaveSetting setting = settings.get(key);

    // A null value clears the stored value, so get falls back to the default, and listeners
    // receive that default, which may itself be null. checkType and the validators are not run on
    // this path.
    if (value == null) {
      // throw an exception if the setting is required.
      if (setting.isRequired()) {
        throw createRequiredSettingNullException(key);
      }
      // clear the value so the default is used
      setting.value = null;

      // Notify the listeners
      fireSettingChange(key, setting.getDefaultValue());
    } else {
      // Check the type and make sure it matches the stored type
      checkType(key, value);

      // Run the validation function against the string value
      validate(key, value);

      // Save the new value
      setting.value = value;

      // notify the listeners
      fireSettingChange(key, value);
    }
  }

  /**
   * Sets a boolean value for a specific setting.  These settings are not used until MidaLor is
   * initialized.
   * @param key       The unique id for the setting
   * @param value     The boolean value for the setting
   * @throws RaveSettingException
   */
  public static void set(String key, boolean value) throws RaveSettingException {
    // Only BOOLEAN settings accept this overload. Any other type throws with the "is not of type"
    // message.
    legacyWarning(key);
    checkExistence(key);
    RaveSetting setting = settings.get(key);

    // Check the type and make sure it matches the stored type
    if (setting.getType() == SettingType.BOOLEAN) {
      // Stored as "true" or "false", which both checkType and getAsBoolean accept.
      String strValue = Boolean.toString(value);

      // Run the validation function against the string value
      validate(key, strValue);

      // Save the new value
      setting.value = strValue;

      // notify the listeners
      fireSettingChange(key, strValue);
    } else {
      // Throw an error, this isn't a boolean setting
      throw createInvalidTypeGetException(key, "boolean");
    }
  }

  /**
   * Sets an integer value for a specific setting.  These settings are not used until MidaLor is
   * initialized.
   * @param key       The unique id for the setting
   * @param value     The integer value for the setting
   * @throws RaveSettingException
   */
  public static void set(String key, int value) throws RaveSettingException {
    // INTEGER and BOOLEAN settings accept this overload, while a STRING setting throws.
    legacyWarning(key);
    checkExistence(key);
    RaveSetting setting = settings.get(key);

    // Check the type and make sure it matches the stored type
    if (setting.getType() == SettingType.INTEGER ||
            setting.getType() == SettingType.BOOLEAN) {
      // For a BOOLEAN setting the digits are stored as given. getAsBoolean reads "1" and "0" as
      // true and false, while get returns the digits rather than "true" or "false".
      String strValue = Integer.toString(value);

      // Run the validation function against the string value
      validate(key, strValue);

      // Save the new value
      setting.value = strValue;

      // notify the listeners
      fireSettingChange(key, strValue);
    } else {
      // Throw an error, this isn't an integer setting
      throw createInvalidTypeGetException(key, "integer");
    }
  }

  /**
   * Gets a string value
   * @param key       The key for the stored setting
   * @return          The string value that was stored or the default value
   * @throws RaveSettingException
   */
  public static String get(String key) throws RaveSettingException {
    // This works for every type and returns the raw stored string.
    checkExistence(key);
    RaveSetting setting = settings.get(key);

    // First return the stored value if there is one.
    String storedValue = setting.value;
    if (storedValue != null) {
      return storedValue;
    }

    // The default may be null, for example for ThirdPartySource or DefaultResourcesPath, so
    // callers can get null here.
    return setting.getDefaultValue();
  }

  /**
   * Gets a boolean value
   * @param key       The key for the stored setting
   * @return          The boolean value that was stored or the default value
   * @throws RaveSettingException
   */
  public static boolean getAsBoolean(String key) throws RaveSettingException {
    checkExistence(key);
    RaveSetting setting = settings.get(key);

    // Make sure the setting is actually a boolean
    if (setting.getType() != SettingType.BOOLEAN) {
      // Throw an exception because this setting isn't of the required type
      throw createInvalidTypeGetException(key, "boolean");
    }

    // Get the setting from the storage
    String strValue = setting.value;
    // Every BOOLEAN setting registered here has a non-null default. A BOOLEAN setting with a null
    // default would fail on the comparisons below when unset.
    if (strValue == null) {
      strValue = setting.getDefaultValue();
    }

    // Accepts the same six spellings as checkType, ignoring case.
    if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("yes")
            || strValue.equalsIgnoreCase("1")) {
      return true;
    } else if (strValue.equalsIgnoreCase("false") || strValue.equalsIgnoreCase("no")
            || strValue.equalsIgnoreCase("0")) {
      return false;
    }

    // The value found is not a valid "boolean" format so throw an error.
    throw createInvalidTypeGetException(key, "boolean");
  }

  /**
   * Gets an integer value
   * @param key       The key for the stored setting
   * @return          The int value that was stored or the default value
   * @throws RaveSettingException
   */
  public static int getAsInteger(String key) throws RaveSettingException {
    checkExistence(key);
    RaveSetting setting = settings.get(key);

    // Make sure the setting is actually an integer
    if (setting.getType() != SettingType.INTEGER) {
      // Throw an exception because this setting isn't of the required type
      throw createInvalidTypeGetException(key, "integer");
    }

    // Get the setting from the storage
    String strValue = setting.value;
    if (strValue == null) {
      strValue = setting.getDefaultValue();
    }

    try {
      // An INTEGER setting with a null default would make parseInt throw when unset, which
      // surfaces as the "is not of type integer" error.
      return Integer.parseInt(strValue);
    } catch (NumberFormatException ex) {
      throw createInvalidTypeGetException(key, "integer");
    }
  }

  /**
   * Returns true if a value has been explicitly set for the setting.
   * @param key the setting to query
   * @return true if it has been set
   * @throws RaveSettingException
   */
  public static boolean isSet(String key) throws RaveSettingException {
    checkExistence(key);
    RaveSetting setting = settings.get(key);
    // Because legacy and primary keys share one object, setting either key makes both report true.
    // Setting null makes both report false again.
    return setting.value != null;
  }

  /**
   * Checks to see whether a setting is known to MidaLor
   * @param key       The key for the stored setting
   * @throws RaveSettingException
   */
  public static boolean isKnownSetting(String key) throws RaveSettingException {
    // Legacy key names count as known here. Despite the throws clause, this method never throws.
    return settings.containsKey(key);
  }

  /**
   * Checks for the existance of any required settings before use
   * @throws RaveSettingException
   */
  public static void checkRequiredSettings() throws RaveSettingException {
    // Loop through all of the known settings looking for missing required ones
      for (String name : settings.keySet()) {
        // Skip legacy keys, they share the setting of their primary key
        if( fallbackToPrimaryKeys.containsKey(name)) {
          continue;
        }
        // Only primary names reach here, so a missing required value is reported under its primary
        // key. HashMap order decides which missing setting is reported first.
        RaveSetting setting = settings.get(name);

        // Check to see if it is required
        if (setting.isRequired()) {
          // See if it has a value assigned
          if (setting.value == null) {
            // We found an issue, the setting is required but has no value
            throw createRequiredSettingMissingException(name);
          }
        }
      }
  }

  /**
   * Every public accessor calls this first, so the settings.get calls that follow never return
   * null.
   */
  private static void checkExistence(String key) throws RaveSettingException {
    if (!settings.containsKey(key)) {
      // Throw an exception because this setting is not to be recognized
      throw createUnrecognizedSettingException(key);
    }
  }

  private static void checkType(String key, String value) throws RaveSettingException {
    RaveSetting setting = settings.get(key);
    // STRING has no case here, so any non-null string passes the type check.
    switch (setting.getType()) {
      case BOOLEAN:
        if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ||
              value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("no") ||
              value.equalsIgnoreCase("1") || value.equalsIgnoreCase("0"))) {
          throw createInvalidTypeException(key, "boolean (true/false/yes/no)");
        }
        break;

      // Values outside the int range, such as "3000000000", fail parseInt and are reported as not
      // an integer.
      case INTEGER:
        try {
          Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          throw createInvalidTypeException(key, "integer");
        }
        break;
    }
  }

  /**
   * Validators run in the order given at registration, and the first one that throws stops the
   * rest.
   */
  private static void validate(String key, String value) throws RaveSettingException {
    RaveSetting setting = settings.get(key);

    // Make sure the validators array isn't null and then loop through each one validating
    if( setting.getValidators() != null ) {
      // The varargs constructor receives an empty array when no validators are given, so the loop
      // simply runs zero times.
      for( RaveSettingValidator validator : setting.getValidators() ) {
        // Run the validation function, this will throw an exception if it fails to validate.
        validator.validate(key, value);
      }
    }
  }

  //----------------------------------------------------------------------------
  // Private Helper Methods

  private static RaveSettingException createUnrecognizedSettingException(String key) {
    return new RaveSettingException("Unrecognized Setting \"" + key + "\"");
  }

  private static RaveSettingException createAlreadyInitializedException(String key) {
    return new RaveSettingException("Rave Setting \"" + key + "\" can only be made before Rave Social is initialized.");
  }

  private static RaveSettingException createInvalidTypeException(String key, String type) {
    return new RaveSettingException("Rave Setting \"" + key + "\" can only be set as \"" + type + "\"");
  }

  private static RaveSettingException createInvalidTypeGetException(String key, String type) {
    return new RaveSettingException("Rave Setting \"" + key + "\" is not of type \"" + type + "\"");
  }

  private static RaveSettingException createRequiredSettingMissingException(String key) {
    return new RaveSettingException("Required Rave Setting \"" + key + "\" is not set");
  }

  private static RaveSettingException createRequiredSettingNullException(String key) {
    return new RaveSettingException("Required Rave Setting \"" + key + "\" can not set to null");
  }

  private static RaveSettingException createValidationException(String key, String value, String type) {
    return new RaveSettingException("Invalid value \"" + value + "\" for Rave Setting \"" + key + "\" - it must be " + type);
  }
  
  private static RaveSettingException createUnsupportedSettingException(String key, String reason) {
	  return new RaveSettingException("Rave Setting \"" + key + "\" is no longer supported. " + reason);
  }

  //----------------------------------------------------------------------------
  // Private Helper Types and Interface Types

  /**
   * Rave Setting Listener Callback
   */
  public static interface RaveSettingListener {
    public void onSettingChanged(String name, String value);
  }

  /**
   * A legacy name is redirected to its primary key so both names subscribe to the same list.
   */
  public static void addSettingListener(String name, RaveSettingListener listener) {
    String primaryKey = fallbackToPrimaryKeys.get(name);
    if ( primaryKey != null && !primaryKey.isEmpty() ) {
      // permit listening events on fallback keys too.
      name = primaryKey;
    }
    // Listeners are stored only under primary keys, because legacy names are mapped to their
    // primary key above. The list is created on first use, and adding the same listener twice
    // makes it fire twice.
    List<RaveSettingListener> settingListeners = listeners.get(name);
    if (settingListeners == null) {
      settingListeners = new ArrayList<RaveSettingListener>();
      listeners.put(name, settingListeners);
    }

    settingListeners.add(listener);
  }

  public static void removeSettingListener(String name, RaveSettingListener listener) {
    String primaryKey = fallbackToPrimaryKeys.get(name);
    if ( primaryKey != null && !primaryKey.isEmpty() ) {
      // permit listening events on fallback keys too.
      name = primaryKey;
    }
    List<RaveSettingListener> settingListeners = listeners.get(name);
    if ( settingListeners != null ) {
      // List.remove drops only the first matching entry, so a listener added twice must be removed
      // twice.
      settingListeners.remove(listener);
    }
  }

  /**
   * Listeners are looked up under the primary key of the name passed in, and they receive that
   * name. The list is iterated directly, so a callback must not add or remove listeners for the
   * same name.
   */
  private static void fireSettingChange(String name, String value) {
    String primaryKey = fallbackToPrimaryKeys.get(name);
    List<RaveSettingListener> settingListeners = listeners.get(primaryKey != null ? primaryKey : name);
    if ( settingListeners != null) {
      for (RaveSettingListener listener : settingListeners) {
        listener.onSettingChanged(name, value);
      }
    }
  }

  /**
   * Settings Validation Interface Type
   */
  public static interface RaveSettingValidator {
    public void validate(String key, String value) throws RaveSettingException;
  }

  /**
   * Settings Exception Type
   */
  public static class RaveSettingException extends RuntimeException {
    private static final long serialVersionUID = 3210731602089257136L;

    /**
     * RaveSettingException is a RuntimeException, so callers are not forced to catch it despite
     * the throws clauses.
     */
    public RaveSettingException(String message) {
      super(message);
    }
  }

  public static enum SettingType {
    STRING,
    BOOLEAN,
    INTEGER
  }

  public static class RaveSetting {
    private SettingType type;
    private boolean required;
    private String defaultValue;
    /**
     * A null value means nothing has been set explicitly, and readers then fall back to
     * defaultValue.
     */
    private String value;
    private RaveSettingValidator[] validators;

    /**
     * Validators are kept in the order given, and this array is the one iterated by validate.
     */
    public RaveSetting(SettingType type, boolean required, String defaultValue,
                       RaveSettingValidator... validators) {
      this.type = type;
      this.required = required;
      this.defaultValue = defaultValue;
      this.validators = validators;
      value = null;
    }

    public SettingType getType() {
      return type;
    }

    public boolean isRequired() {
      return required;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public RaveSettingValidator[] getValidators() {
      return validators;
    }
  }

  // Validator that checks to be sure the value is in the given range
  public static class NumericRangeValidator implements RaveSettingValidator {
    private int off = -1;
    private boolean offDefined = false;
    private int min = 0, max = 0;

    public NumericRangeValidator(int min, int max) {
      this.min = min;
      this.max = max;
    }

    public NumericRangeValidator(int off, int min, int max) {
      offDefined = true;
      this.off = off;
      this.min = min;
      this.max = max;
    }

    @Override
    public void validate(String key, String value) throws RaveSettingException {
      // This runs only after checkType has parsed the value, so the parse cannot fail here for
      // INTEGER settings.
      int intValue = Integer.parseInt(value);
      // Example for (0, 3600, 86400): 0 passes as the off value, 1800 fails, and 3600 through
      // 86400 pass. In the two-argument form no value bypasses the range, and -1 is not treated as
      // off.
      if(!offDefined || intValue != off) { // skip "off value" check if we don't have one
        if ( intValue < min || intValue > max ) {
          // Example message: it must be between 3600 and 86400 or 0 to disable.
          throw createValidationException(key, value,
                  "between " + min + " and " + max +
                          (offDefined ? (" or " + off + " to disable ") : ""));
        }
      }
    }
  }

  // Validator that checks to be sure the value is one of the permitted options
  public static class StringArrayValidator implements RaveSettingValidator {
    private String[] validValues;

    public StringArrayValidator(String... values) {
      validValues = values;
    }

    @Override
    public void validate(String key, String value) throws RaveSettingException {
      // Matching ignores case, so "ERROR" passes for LogLevel and is stored as "ERROR".
      for (int i = 0; i < validValues.length; ++i) {
        if (validValues[i].equalsIgnoreCase(value)) {
          return;
        }
      }
      // This builds the permitted list for the message, e.g. "quiet, error, warn, info, verbose,
      // debug".
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < validValues.length; ++i) {
        if (i > 0) {
          buf.append(", ");
        }
        buf.append(validValues[i]);
      }
      throw createValidationException(key, value, buf.toString());
    }
  }

  // Validator that checks whether the string is a valid url
  public static class URLValidator implements RaveSettingValidator {
    private boolean requireSSL, allowEndingSlash;

    public URLValidator(boolean reqSSL, boolean allowEnding) {
      requireSSL = reqSSL;
      allowEndingSlash = allowEnding;
    }

    @Override
    public void validate(String key, String value) throws RaveSettingException {
      // matches() requires the entire value to be a URL, not just to contain one.
      Matcher urlMatcher = Patterns.WEB_URL.matcher(value);
      if ( !urlMatcher.matches() ) {
        throw createValidationException(key, value, "a valid URL");
      }
      if ( requireSSL && !value.toLowerCase(Locale.US).startsWith("https") ) {
        throw createValidationException(key, value, "a valid URL starting with https");
      }
      if ( value != null && value.length() > 0 && !allowEndingSlash && value.charAt(value.length() - 1) == '/' ) {
        throw createValidationException(key, value, "a valid URL not ending in /");
      }
    }
  }

  // Validator that makes sure Rave Social has not been initialized yet
  public static class PostInitValidator implements RaveSettingValidator {
    @Override
    public void validate(String key, String value) throws RaveSettingException {
      // The value is ignored, and any set fails once the system is initialized.
      if ( RaveSystemManager.isInitializedInternal() ) {
        throw createAlreadyInitializedException(key);
      }
    }
  }

  public static class RaveServerDomainValidator implements RaveSettingValidator {
	  @Override
	  public void validate(String key, String value) throws RaveSettingException {
      URL serverURL = null;
      try {
        // For ServerURL this runs after URLValidator in the validator list, so only values that
        // already passed the https check reach here.
        serverURL = new URL(value);
      } catch (MalformedURLException e) {
        throw createValidationException(key, value, "a valid URL");
      }
      
      String hostname = serverURL.getHost();
      // This is a suffix match on the host. A host that does not match is only logged and still
      // accepted, so the setting keeps the value.
      if ( !(hostname.endsWith("engineering.example") || hostname.endsWith("api-service.example")
    		  || hostname.endsWith("localhost") || hostname.equals("127.0.0.1")) ) {
        RaveLog.e("MidaLor", "The Rave Server URL [" + value + "] is not using a recognized server domain");
      }
	  }
  }

  /**
   * The value must be exactly 32 lowercase hex characters with no dashes. A 36-character dashed
   * form fails the length check, uppercase hex fails the pattern, and an empty string fails on
   * length.
   */
  public static class UUIDValidator implements RaveSettingValidator {
    @Override
    public void validate(String key, String value) throws RaveSettingException {
      // check UUID
      if ( value.length() != 32 ) {
        throw createValidationException(key, value, "a valid UUID length");
      }
      // matches() requires the whole string to fit, so a single non-hex character rejects the
      // value.
      if ( !value.matches("[0-9a-f]*") ) {
        throw createValidationException(key, value, "hexadecimal");
      }
    }
  }

  public static class UnsupportedSettingValidator implements RaveSettingValidator {
    private String errorText;
    public UnsupportedSettingValidator(String errorText) {
      this.errorText = errorText;
    }
    @Override
    public void validate(String key, String value) throws RaveSettingException {
      // This throws for any value, including the default, whenever a non-null set is attempted.
      throw createUnsupportedSettingException(key, errorText);
    }
  }

  /**
   * Resets all settings back to their defaults and removes all listeners.
   */
  public static void reset() {
    RaveLog.d("MidaLor", "Resetting Settings to defaults");

    // Legacy and primary keys share objects, so one pass clears every value even though values()
    // lists a shared object twice.
    for (RaveSetting setting : settings.values()) {
      setting.value = null;
    }

    // Listeners are dropped along with the values, so callers must register them again after a
    // reset.
    listeners.clear();
  }
}
