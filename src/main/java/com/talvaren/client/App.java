package com.talvaren.client;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.talvaren.client.connect.mqtt.MqttManager;
import com.talvaren.client.connect.sync.SyncScheduler;
import com.talvaren.client.conversation.ConversationsManager;
import com.talvaren.client.data.DraftCache;
import com.talvaren.client.data.MMSBundleCache;
import com.talvaren.client.data.RecipientIdCache;
import com.talvaren.client.data.RegisteredNumbersCache;
import com.talvaren.client.data.UnreadCountCache;
import com.talvaren.client.push.HolaPush;
import com.talvaren.client.service.ContactUploadService;
import com.talvaren.client.service.MonitorService;
import com.talvaren.client.telephony.TelephonyWrapper;
import com.talvaren.client.ui.activity.TwoBaseUpgradeActivity;
import com.talvaren.client.util.DeviceUtils;
import com.talvaren.client.util.DownloadManager;
import com.talvaren.client.util.HolaUtils;
import com.talvaren.client.util.MessagingUtils;
import com.talvaren.client.util.RateController;
import com.talvaren.client.util.Security;
import com.talvaren.client.util.SmileyParser;
import com.talvaren.client.util.Utils;
import com.talvaren.client.validator.avatars.AvatarUploadService;
import com.talvaren.client.validator.avatars.AvatarValidationScheduler;

/** HolaApp  Initializes application level components of Hola**/
public class App extends Application {
  /** Tag used for debugging/logging */
  private static final String TAG = "HolaApp";
  public static final String TALVAREN_INCOMING_ANDRESS="HOLA SMS";
  /** Change table type */
  public static final String MMS = "MMS";
  public static final String SMS = "SMS";
  /** Keys used to read/write preferences */
  // last checked for update version code
  public static final String KEY_CURRENTVERSIONCODE = "com.talvaren.client.current_version_code";
  /** Prefix for extras and preference keys */
  public static final String EXTRA_PREFIX = "com.talvaren.client.";

  /** The threshold before which we don't show preview**/
  public static final long INVITEPREVIEW_THRESHOLD = 10 * 60 * 1000L;
  /** The threshold before which we don't request a PIN regeneration **/
  public static final long PIN_REQUEST_THRESHOLD = 2 * 60 * 1000L;
  private static final String LOGTAG = "App";

  /** Tracks whether the app is visible to the user */
  private static boolean appVisibility = false;

  public static boolean isVisible() {
    return appVisibility;
  }

  public static void activityResumed() {
    appVisibility = true;
  }

  public static void activityStopped() {
    appVisibility = false;
  }

  private static boolean isLoggedIn;
  private static boolean isDefault;
  /** Singleton instance */
  private static App sHolaApp;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first, because later steps in this method, and HolaConfig's static block, reach the
    // application through getContext().
    sHolaApp = this;
    int cert = Security.getCertificate(this);
    BugsenseTracking.init(this, cert);
    // Read before checkForVersionUpdate, which calls isLoggedIn() to decide whether the version-19
    // upgrade applies.
    isLoggedIn = Prefs.isLoggedIn(this);
    checkForVersionUpdate(this);
    RecipientIdCache.init(this);
    Prefs.init(this);
    HolaPush.init(this);
    RegisteredNumbersCache.init(this);
    isDefault = MessagingUtils.isDefaultSmsAppNotifier(this);
    MonitorService.init(this);
    //UnreadCountCache keeps tabs on total unread count in messaging-inbox
    UnreadCountCache.init(this);
    DraftCache.init(this);
    // Sync, MQTT and avatar validation start only for a logged-in user. setLoggedIn(true) starts
    // them later otherwise.
    if (isLoggedIn) {
      SyncScheduler.setNextSync(this);
      MqttManager.init(getContext());
      AvatarValidationScheduler.setValidationAlarm(this);
    }
    MonitorService.toggleObserver(this, 10, isLoggedIn);
    //Init the SmileyParser, used in conversations, compose etc
    SmileyParser.init(this);
    //Check for missing telephony columns in the background
    initMissingColumns(this);
    DownloadManager.init(this);
    RateController.init(this);
    //Init the MMSBundleCache
    MMSBundleCache.init(this);

    ConversationsManager.init(this);

    HolaTrack.addCustomDimentions(this);

    HolaTrack.trackDefaultSMSSwitch(this);
  }

  /**
   * Runs on its own named thread so the telephony column check does not block application
   * start-up.
   */
  private void initMissingColumns(final Context context) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        //Trigger the Telephony Wrapper to do its thing
        TelephonyWrapper.Compatibility.initialiseMissingColumns(context);
      }
    }, "TelephonyMissingColumns").start();
  }

  // Used to check if for version specific updates
  // if you need custom updates extend this API with if stmts for each version update requirement
  private void checkForVersionUpdate(Context context) {
    // The steps below run only when the saved code differs from the running code.
    final int currentVersionCode = Utils.getAppVersionCode(context);
    int version = Prefs.getSavedVersionCode(context);
    /*check if the app has just been updated
     *If the appVersionCode that was last stored is not the same as the current one, update the prefs*/
    if (version != currentVersionCode) {
      //version = -1 means new install :  Do you stuff related to first time installation here.
      if (version == -1) {
        if (currentVersionCode == 2) {
          fixSyncVersion(context);
        }
        HolaTrack.trackCustomDimensions(this);
      } else {
        // If the current one is greater than the stored one (must be !)
        if (currentVersionCode > version) {
          //version less than 12 - Mqtt version updates
          if (version < 12) {
            fixMqttVersion(context);
          }
          if (version<19 && isLoggedIn()) {
            TwoBaseUpgradeActivity.scheduleUpgrade();
            Prefs.fixUserAddressAfterTwoBase(context);
          }
          if(version<17){
            fixMqttLastSeen(context);
          }
        }
      }
      //now all version checks has been completed. So, update the code.
      Prefs.setSavedVersionCode(context, currentVersionCode);
    }
  }

  private void fixMqttLastSeen(Context context) {
    MqttManager.clearAllButNumbersData(context);
  }

  /**
   * Logged-in users are refreshed; otherwise local files and sensitive data are wiped. Either way
   * the default sending method becomes "hola_free".
   */
  void fixSyncVersion(Context context) {
    if (Prefs.isLoggedIn(context)) {
      HolaUtils.refreshUser(context);
    } else {
      HolaUtils.clearAllFiles(context);
      HolaUtils.clearAllSensitiveData(context);
    }
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("default_sending_method", "hola_free");
    // commit() writes synchronously, so the value is stored before start-up continues.
    editor.commit();
  }

  /**
   * Drops the "default_sending_method" key written by fixSyncVersion. A logged-in user also gets
   * an immediate contact upload.
   */
  void fixMqttVersion(Context context) {
    if (PreferenceManager.getDefaultSharedPreferences(context).contains("default_sending_method")) {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
      edit.remove("default_sending_method");
      edit.commit();
    }
    if (Prefs.isLoggedIn(context)) {
      ContactUploadService.uploadNow(context, 1, false);
    }
  }

  public static Context getContext() {
    return sHolaApp;
  }

  public static boolean isLoggedIn() {
      return isLoggedIn;
  }

  /**
   * Acts only on a real change. Setting the same state again does nothing.
   */
  public void setLoggedIn(boolean loggedIn){
    if(isLoggedIn!=loggedIn) {
      isLoggedIn = loggedIn;
      if (isLoggedIn) {
        onUserLoggedIn();
      } else {
        onUserLoggedOut();
      }
    }
  }

  protected final void onUserLoggedIn() {
    MonitorService.toggleObserver(App.this, 11, true);
    if (Utils.isOnline(sHolaApp)) {
      ContactUploadService.uploadNow(getContext(), 0, true);
    }
    SyncScheduler.setNextSync(App.this);
    MqttManager.init(getContext());
    AvatarValidationScheduler.setValidationAlarm(App.this);
  }

  protected final void onUserLoggedOut() {
    MonitorService.toggleObserver(App.this, 10, false);
    if(getResources().getBoolean(R.bool.image_upload)) {
      AvatarValidationScheduler.cancelAlarm(App.this);
      AvatarUploadService.stopService(App.this);
    }
    MonitorService.toggleObserver(sHolaApp, 10, false);
    MqttManager.shutdown(getContext());
    MonitorService.toggleObserver(getContext(), 10, false);
  }

  /** Singleton instance of the TelephonyManager class **/
  private TelephonyManager mTelephonyManager;

  /** Returns the instance of the telephony manager */
  public TelephonyManager getTelephonyManager() {
    // Looked up once and then cached. This is not synchronized.
    if (mTelephonyManager == null) {
      mTelephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
    return mTelephonyManager;
  }

  /** Get the HolaApp instance */
  public static synchronized App getApplication() {
    return sHolaApp;
  }

  /**
   * Only on KitKat and later. The new state is stored after tracking, so a repeated call with the
   * same value is ignored.
   */
  public static void checkForDefaultSMSAppChange(boolean currentUserAction) {
    if (DeviceUtils.hasKitKat() && App.isDefault != currentUserAction) {
      onDefaultSMSAppStateChanged(currentUserAction);
      App.isDefault = currentUserAction;
    }
  }

  private static void onDefaultSMSAppStateChanged(boolean isDefault) {
    //Track default sms App change
    HolaTrack.trackDefaultSMSSwitch(sHolaApp);
  }



  @Override
  @TargetApi(14)
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Only TRIM_MEMORY_RUNNING_CRITICAL clears the MMS cache; other levels keep it.
    switch (level) {
      case TRIM_MEMORY_RUNNING_CRITICAL:
        MMSBundleCache.getInstance().resetCache();
        break;
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
}
