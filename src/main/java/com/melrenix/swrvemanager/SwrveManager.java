/*
 * Wraps the Swrve SDK behind a process-wide singleton that an Activity creates once, then
 * configures and starts the SDK and sends typed analytics events through one validating path. An
 * init overload fills the shared static SwrveConfig and hands it to finishSwrveSDKInit, which
 * creates the SDK, adopts the SDK's resulting config, starts the session and uploads device and
 * custom user attributes. Typed log methods turn an IAnalytics object into an event name and
 * value, and LogAction rejects empty or reserved names, caps distinct names at 1000, flattens
 * nested payload maps to at most 500 string entries and sends the event. Purchase, currency and
 * Google in-app purchase calls skip that path and go straight to SwrveSDK.
 */
package com.melrenix.swrvemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.melrenix.swrvemanager.analytics.ActionAnalytics;
import com.melrenix.swrvemanager.analytics.AdActionAnalytics;
import com.melrenix.swrvemanager.analytics.CurrencyGivenAnalytics;
import com.melrenix.swrvemanager.analytics.ErrorAnalytics;
import com.melrenix.swrvemanager.analytics.FailedReceiptAnalytics;
import com.melrenix.swrvemanager.analytics.FunnelStepsAnalytics;
import com.melrenix.swrvemanager.analytics.GenericStringAnalytics;
import com.melrenix.swrvemanager.analytics.IAPAnalytics;
import com.melrenix.swrvemanager.analytics.IAnalytics;
import com.melrenix.swrvemanager.analytics.NavigationActionAnalytics;
import com.melrenix.swrvemanager.analytics.PurchaseAnalytics;
import com.melrenix.swrvemanager.analytics.TestImpressionAnalytics;
import com.melrenix.swrvemanager.analytics.TimingAnalytics;
import com.melrenix.swrvemanager.utils.EncryptUtils;
import com.evtetec.dcpi.swrveutils.SwrveUtilsPlugin;
import com.google.gson.Gson;
import com.swrve.sdk.Swrve;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;
import com.swrve.sdk.config.SwrveConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwrveManager implements ISwrveManager {

  public static final String LOG_TAG = "SwrveManager";
  public static final String SWRVEMANAGER_VERSION = "1.1.3";
  /**
   * Guards singleton creation together with the class lock already taken by the synchronized
   * createInstance.
   */
  private static final Object initLock = new Object();

  private static String mSwrveAnalyticsKey;
  private static int mSwrveAppId;
  private static SwrveConfig mSwrveConfig;

  /**
   * Upper bound on flattened payload entries per event, checked in FlattenPayload before each
   * entry is added.
   */
  private final int SWRVE_MAX_PAYLOAD = 500;
  /**
   * Upper bound on distinct event names this instance will send; names already in EventsSet stay
   * allowed after it is reached.
   */
  private final int SWRVE_MAX_EVENT_NAMES = 1000;

  /**
   * Static singleton that holds the creating Context for the life of the process, which the
   * annotation acknowledges.
   */
  @SuppressLint("StaticFieldLeak")
  private static SwrveManager swrveManagerInstance;

  /**
   * Static, so the debug flag applies process-wide and can be set before the instance exists.
   */
  private static boolean mDebugEnabled;

  /**
   * Names of events actually sent; a name enters only after SwrveSDK.event was called, so names
   * dropped before the SDK exists do not count toward the limit.
   */
  private HashSet<String> EventsSet = new HashSet<>();
  /**
   * Kept because both SwrveUtilsPlugin and SwrveSDK.onCreate receive it cast to Activity.
   */
  private Context mActivityContext;
  private Context mApplicationContext;

  /**
   * The application context is taken here and used for SDK creation and the package name lookup.
   */
  private SwrveManager(Context tpContext) {
    mActivityContext = tpContext;
    mApplicationContext = tpContext.getApplicationContext();
  }

  /**
   * Only the first call builds the instance; later calls return the existing one and ignore their
   * context.
   */
  public static synchronized SwrveManager createInstance(Context tpContext) {
    synchronized (initLock) {
      if (swrveManagerInstance == null) {
        swrveManagerInstance = new SwrveManager(tpContext);
        // The context must be an Activity, since it is cast before being passed to the plugin.
        SwrveUtilsPlugin.setContext((Activity) swrveManagerInstance.mActivityContext);
      }
    }
    return swrveManagerInstance;
  }

  /**
   * Returns null until createInstance has run.
   */
  public static SwrveManager getInstance() {
    return swrveManagerInstance;
  }

  @Override
  public Swrve getSDK() {
    return (Swrve) SwrveSDK.getInstance();
  }

  @Override
  public String getLibVersion() {
    return "SwrveManager: " + SWRVEMANAGER_VERSION + ", Swrve SDK: " + Swrve.getVersion();
  }

  @Override
  public void initWithAnalyticsKeySecret(int tpSwrveAppId, String tpSwrveAnalyticsKey) {
    // HTTPS is forced for events and content on this path only; the overloads that take a
    // SwrveConfig leave those settings as the caller set them.
    getSwrveConfig().setUseHttpsForEventsUrl(true);
    getSwrveConfig().setUseHttpsForContentUrl(true);
    // by default we will use package as the appVersion - unless we specify in the initCalls
    if (getSwrveConfig().getAppVersion() == null || getSwrveConfig().getAppVersion().isEmpty()) {
      // Example: with no app version set, an app whose package is com.example.game reports app
      // version com.example.game.
      getSwrveConfig().setAppVersion(mApplicationContext.getApplicationInfo().packageName);
    }

    try {
      // Passes mSwrveConfig, which getSwrveConfig above has already created if it was null.
      finishSwrveSDKInit(tpSwrveAppId, tpSwrveAnalyticsKey, mSwrveConfig);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Unable to finishSwrveSDKInit: " + e.getMessage());
    }
  }

  @Override
  public void initWithAnalyticsKeySecretAndUserId(
      int tpSwrveAppId, String tpSwrveAnalyticsKey, String userId) {
    // set the uid taken in from init call before passing in config
    registerPlayer(userId);
    // registerPlayer has URL-encoded the id by now, e.g. a b@c becomes a+b%40c, so the encoded
    // form is what reaches the SDK.
    initWithAnalyticsKeySecret(tpSwrveAppId, tpSwrveAnalyticsKey);
  }

  @Override
  public void initWithAnalyticsKeySecretAndConfig(
      int tpSwrveAppId, String tpSwrveAnalyticsKey, SwrveConfig tpSwrveConfig) {
    // Replaces the shared config wholesale; unlike initWithAnalyticsKeySecret, no HTTPS flags or
    // package-name app version are applied.
    mSwrveConfig = tpSwrveConfig;
    try {
      finishSwrveSDKInit(tpSwrveAppId, tpSwrveAnalyticsKey, mSwrveConfig);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Unable to finishSwrveSDKInit: " + e.getMessage());
    }
  }

  @Override
  public void initWithAnalyticsKeySecretAndUserIdAndAppVersion(
      int tpSwrveAppId, String tpSwrveAnalyticsKey, String userId, String appVersion) {
    // Setting the version before delegating keeps initWithAnalyticsKeySecret from replacing it
    // with the package name, which it does only when the version is null or empty, so passing an
    // empty string still yields the package name.
    getSwrveConfig().setAppVersion(appVersion);
    initWithAnalyticsKeySecretAndUserId(tpSwrveAppId, tpSwrveAnalyticsKey, userId);
  }

  @Override
  public void initWithAnalyticsKeySecretAndUserIdAndAppVersionAndSwrveConfig(
      int tpSwrveAppId,
      String tpSwrveAnalyticsKey,
      String userId,
      String appVersion,
      SwrveConfig tpSwrveConfig) {
    mSwrveConfig = tpSwrveConfig;
    getSwrveConfig().setAppVersion(appVersion);
    // Unlike registerPlayer, the user id is stored as given, without URL encoding.
    getSwrveConfig().setUserId(userId);
    try {
      finishSwrveSDKInit(tpSwrveAppId, tpSwrveAnalyticsKey, mSwrveConfig);
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Unable to finishSwrveSDKInit: " + e.getMessage());
    }
  }

  /** shared final step of the init overloads */
  private void finishSwrveSDKInit(int tpSwrveAppId, String tpSwrveAnalyticsKey, SwrveConfig swrveConfig) throws JSONException {
    // The SDK's resulting config replaces mSwrveConfig before onCreate starts the session; an
    // IllegalArgumentException from creation is only logged, and execution still goes on to read
    // device info and send user attributes.
    try {
      // init SwrveSDK
      SwrveSDK.createInstance(
          mApplicationContext, tpSwrveAppId, tpSwrveAnalyticsKey, swrveConfig);
    // keep the config the SDK ended up with
    mSwrveConfig = SwrveSDK.getConfig();

      // start tracking session - always
      SwrveSDK.onCreate((Activity) swrveManagerInstance.mActivityContext);
    }
    catch (IllegalArgumentException e) {
       Log.e(LOG_TAG, "Could not initialize the SwrveSDK: " + e.getMessage());
    }

    // ##################################################################################################
    // #######                                REGISTER SELECT USER ATTRIBUTES                     #######
    // ##################################################################################################
    JSONObject deviceAttributes = SwrveSDK.getDeviceInfo();
    // Each getString below throws JSONException if its key is missing, which skips the rest of
    // this method, userUpdate included, and is then logged by the calling init overload.
    Map<String, String> userAttributes = new HashMap<>();

    // swrve default user props
      String deviceName = deviceAttributes.getString("swrve.device_name");
      userAttributes.put("device_name", deviceName);
      userAttributes.put("os", deviceAttributes.getString("swrve.os"));
      userAttributes.put("device_dpi", deviceAttributes.getString("swrve.device_dpi"));
      userAttributes.put("device_width", deviceAttributes.getString("swrve.device_width"));
      userAttributes.put("device_height", deviceAttributes.getString("swrve.device_height"));

      // pass the configured user id into swrve as an attribute
      if (getSwrveConfig().getUserId() != null){
        // The user id comes from the current config, which after creation is the object returned
        // by SwrveSDK.getConfig.
        userAttributes.put("swrve_user_id", getSwrveConfig().getUserId());
      }

      // custom user properties
      SwrveUtilsPlugin si = SwrveUtilsPlugin.instance();
      // Plugin results are stored as the strings true or false because the attribute map holds
      // only String values.
      userAttributes.put("jailbroken.is_jailbroken", String.valueOf(si.isJailBroken()));
      userAttributes.put("lat.is_lat", String.valueOf(si.isLat()));

      // encrypt the gida, with the device name as the key's salt
      try {
        // The device name read above is passed as the first argument; any failure is logged and
        // only the gida attribute is left out.
        String encryptedGida = EncryptUtils.aesEncrypt(deviceName, si.gida());
        userAttributes.put("gida", encryptedGida);
      } catch (Exception e) {
        Log.e(LOG_TAG, "gida encryption exception thrown: " + e.getMessage());
      }
      try {
        // Likewise, a failure here drops only the esk attribute, and the remaining attributes are
        // still sent.
        String esk = EncryptUtils.rsaEncrypt(mApplicationContext);
        userAttributes.put("esk", esk);
      } catch (Exception e) {
        Log.e(LOG_TAG, "esk encryption exception thrown: " + e.getMessage());
      }

      // send user attributes to SDK
      SwrveSDK.getInstance().userUpdate(userAttributes);

  }

  @Override
  public SwrveConfig getSwrveConfig() {
    // Lazily creates a config so callers can set fields before any init; after init this field
    // holds the SDK's config object instead, so later changes go to that object.
    if (mSwrveConfig == null) {
      mSwrveConfig = new SwrveConfig();
    }
    return mSwrveConfig;
  }

  @Override
  public void registerPlayer(String userId) {
    try {
      // The id is URL-encoded as UTF-8, so spaces become + and reserved characters become percent
      // escapes.
      getSwrveConfig().setUserId(URLEncoder.encode(userId, "utf-8"));
    } catch (UnsupportedEncodingException e) {
      Log.e(LOG_TAG, "registerPlayer error: " + e.getMessage());
    }
  }

  public static void setDebugLogging(boolean ShouldLog) {
    mDebugEnabled = ShouldLog;
  }
  public static boolean getDebugLogging() {
    return mDebugEnabled;
  }

  /**
   * Writes to the Android debug log only while setDebugLogging(true) is in effect; each typed log
   * method calls this before sending.
   */
  public static void Log(String input) {
    if (mDebugEnabled) {
      Log.d(LOG_TAG, input);
    }
  }

  @Override
  public void logAdAction(AdActionAnalytics filledAnalyticsActionItem) {
    Log("Logging AdAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }


  @Override
  public void logFunnelAction(FunnelStepsAnalytics filledAnalyticsActionItem) {
    Log("Logging FunnelStepsAnalytics: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logNavigationAction(NavigationActionAnalytics filledAnalyticsActionItem) {
    Log("Logging NavigationAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logTimingAction(TimingAnalytics filledAnalyticsActionItem) {
    Log("Logging TimingAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logSwrvePurchase(String gameCurrencyName, int itemCount, String currency, int costInCents) {
    // The SDK takes currency before itemCount, the reverse of this method's parameter order.
    SwrveSDK.purchase(gameCurrencyName, currency, itemCount, costInCents);
  }

  @Override
  public void logSwrvePurchase(String gameCurrencyName, int itemCount, String currency) {
    // Records a fixed cost of 1 in place of a caller-supplied cost.
    SwrveSDK.purchase(gameCurrencyName, currency, itemCount, 1);
  }

  @Override
  public void logSwrveCurrencyGiven(String gameCurrencyName, double count) {
    SwrveSDK.currencyGiven(gameCurrencyName, count);
  }

  @Override
  public void logIAPAction(IAPAnalytics filledAnalyticsActionItem) {
    Log("Logging IAPAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logPurchaseAction(PurchaseAnalytics filledAnalyticsActionItem) {
    Log("Logging PurchaseAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logCurrencyGivenAction(CurrencyGivenAnalytics filledAnalyticsActionItem) {
    Log("Logging CurrencyGivenAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logAction(ActionAnalytics filledAnalyticsActionItem) {
    Log("Logging ActionAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logTestImpressionAction(TestImpressionAnalytics filledAnalyticsActionItem) {
    Log("Logging TestImpression: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logErrorAction(ErrorAnalytics filledAnalyticsActionItem) {
    Log("Logging ErrorAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logFailedReceiptAction(FailedReceiptAnalytics filledAnalyticsActionItem) {
    Log("Logging ErrorAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logAnalyticsAction(IAnalytics filledAnalyticsActionItem) {
    Log("Logging generic AnalyticsAction: " + filledAnalyticsActionItem.toString());
    genericSendLogAction(filledAnalyticsActionItem);
  }

  @Override
  public void logGoogleIAPAction(String sku, double price, String currency, String googleIAPJSONData, String googleIAPSignature, SwrveIAPRewards iapRewards) {
    // The rewards-free SDK overload is chosen when iapRewards is null.
    if (iapRewards == null){
      SwrveSDK.iapPlay(sku, price, currency, googleIAPJSONData, googleIAPSignature);
    }
    else {
      SwrveSDK.iapPlay(sku, price, currency, iapRewards, googleIAPJSONData, googleIAPSignature);
    }
  }

  @Override
  public void logGenericAction(String eventTypeString) {
    GenericStringAnalytics log = new GenericStringAnalytics(eventTypeString);
    Log("Logging GenericStringAction: " + log.toString());
    genericSendLogAction(log);
  }

  @Override
  public void logGenericAction(String eventTypeString, HashMap<String, Object> attributes) {
    // Gson turns the map into JSON text, e.g. a map with level mapped to 3 becomes {"level":3},
    // and GenericStringAnalytics receives that text instead of the map.
    String jsonSerializedHash = new Gson().toJson(attributes);
    GenericStringAnalytics log = new GenericStringAnalytics(eventTypeString, jsonSerializedHash);
    Log("Logging GenericMessageAction: " + log.toString());
    genericSendLogAction(log);
  }

  /**
   * this method will take in any class that implements IAnalytics interface
   */
  private void genericSendLogAction(IAnalytics anyAnalyticsAction) {
    // Sends through the singleton; the declared return type of serialize picks which LogAction
    // overload runs.
    if (swrveManagerInstance != null) {
      swrveManagerInstance.LogAction(anyAnalyticsAction.getSwrveEvent(), anyAnalyticsAction.serialize());
    }
  }

  /**
   * Wraps a lone value in a one-entry map keyed by the event name, e.g. LogAction("level", 3)
   * sends event level with payload level=3 after flattening.
   */
  private void LogAction(String eventKey, int value) {
    HashMap<String, Object> payloadDictionary = new HashMap<>();
    payloadDictionary.put(eventKey, value);
    LogAction(eventKey, payloadDictionary);
  }

  private void LogAction(String eventKey, String value) {
    HashMap<String, Object> payloadDictionary = new HashMap<>();
    payloadDictionary.put(eventKey, value);
    LogAction(eventKey, payloadDictionary);
  }

  private void LogAction(String eventKey) {
    // Typing the null as a HashMap selects the map overload, which then sends the event without a
    // payload.
    HashMap<String, Object> payloadDictionary = null;
    LogAction(eventKey, payloadDictionary);
  }

  /**
   * this is where we inject checks against swrve restrictions before sending the event
   */
  private void LogAction(String eventKey, HashMap<String, Object> payload) {
    // event names starting with the reserved prefix swrve are rejected

    if (eventKey.isEmpty()) {
      // Empty names are dropped with no alert.
      return;
    }
    // Lowercasing with Locale.US makes the check case-insensitive regardless of the device locale,
    // so Swrve.start and SWRVE.start are rejected too.
    if (eventKey.toLowerCase(Locale.US).startsWith("swrve.")){
      RaiseAlert(String.format("Event name {0} can not be used because 'swrve' is a reserved prefix.", eventKey));
      return;
    }

    // make sure we only send a max of 1000 unique event names.
    if (!EventsSet.contains(eventKey) && EventsSet.size() >= SWRVE_MAX_EVENT_NAMES){
      // A new name is refused once 1000 distinct names have been sent, while repeats of known
      // names still pass.
      RaiseAlert(String.format("There is a limit of {0} unique event names that can be sent to Swrve. Not tracking {1}", SWRVE_MAX_EVENT_NAMES, eventKey));
      return;
    }

    // With no SDK instance the event is neither sent nor counted.
    if (SwrveSDK.getInstance() != null) {
      if (payload != null) {
        HashMap<String, String> flatPayload = new HashMap<>();
        // A fresh flat map is built for each event, and FlattenPayload only reads the caller's
        // payload map.
        FlattenPayload(flatPayload, payload, null);

        SwrveSDK.event(eventKey, flatPayload);
      } else {
        SwrveSDK.event(eventKey);
      }
      // Recording after the send keeps the limit tied to names that reached the SDK.
      EventsSet.add(eventKey);
    }

  }

  private void RaiseAlert(String alert){

  }

  // Flattens nested maps into a single level of string values; nested keys are joined with '|'

  private void FlattenPayload(HashMap<String, String> Output, HashMap<String, Object> Input, String parentKey) {
    // A null payload here simply adds nothing.
    if (Input == null || Output == null) {
      return;
    }
    for (Map.Entry<String, Object> entry : Input.entrySet()) {
      String key = entry.getKey();
      if (parentKey != null){
        // Example: input {a: {b: 1}} yields key a|b with value 1; deeper levels keep appending, as
        // a|b|c.
        key = parentKey + "|" + key;
      }
      // once we are at 500 keys, halt and go forward with the available payload we have so far
      if (Output.size() >= SWRVE_MAX_PAYLOAD) {
        // The size check runs before every entry at every depth, so the output never exceeds 500
        // entries; returning from an inner level hands control to the outer loop, whose next check
        // also stops. Which keys survive depends on HashMap iteration order.
        RaiseAlert(String.format("Can not have more than {0} keys in an event payload. Ignoring rest.", SWRVE_MAX_PAYLOAD));
        return;
      }
      // Only HashMap values are recursed into; any other value, other Map types included, is
      // stored through toString.
      if (entry.getValue() instanceof HashMap) {
        FlattenPayload(Output, (HashMap<String,Object>) entry.getValue(), key);
      }
      else {
        Output.put(key, entry.getValue().toString());
      }
    }
  }

}
