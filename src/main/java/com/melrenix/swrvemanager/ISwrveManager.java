/*
 * Declares the operations of an analytics manager over the Swrve SDK: init overloads that prepare
 * a SwrveConfig and start the SDK, typed log methods that each take a filled analytics object,
 * direct purchase, currency and Google in-app purchase calls, and accessors for the config, the
 * SDK instance and a version string. The init overloads differ only in which of user id, app
 * version and config the caller supplies. In SwrveManager the typed log methods send nothing until
 * an init overload has created the SDK instance, so one of them must be called first.
 */
package com.melrenix.swrvemanager;

import com.melrenix.swrvemanager.analytics.ActionAnalytics;
import com.melrenix.swrvemanager.analytics.AdActionAnalytics;
import com.melrenix.swrvemanager.analytics.CurrencyGivenAnalytics;
import com.melrenix.swrvemanager.analytics.ErrorAnalytics;
import com.melrenix.swrvemanager.analytics.FailedReceiptAnalytics;
import com.melrenix.swrvemanager.analytics.FunnelStepsAnalytics;
import com.melrenix.swrvemanager.analytics.IAPAnalytics;
import com.melrenix.swrvemanager.analytics.IAnalytics;
import com.melrenix.swrvemanager.analytics.NavigationActionAnalytics;
import com.melrenix.swrvemanager.analytics.PurchaseAnalytics;
import com.melrenix.swrvemanager.analytics.TestImpressionAnalytics;
import com.melrenix.swrvemanager.analytics.TimingAnalytics;
import com.swrve.sdk.Swrve;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.config.SwrveConfig;

import java.util.HashMap;

public interface ISwrveManager {
  void initWithAnalyticsKeySecret(int swrveAppID, String swrveAnalyticsKey);

  void initWithAnalyticsKeySecretAndUserId(int swrveAppID, String swrveAnalyticsKey, String userId);

  void initWithAnalyticsKeySecretAndConfig(
      int swrveAppID, String swrveAnalyticsKey, SwrveConfig swrveConfig);

  void initWithAnalyticsKeySecretAndUserIdAndAppVersion(
      int swrveAppID, String swrveAnalyticsKey, String userId, String appVersion);

  void initWithAnalyticsKeySecretAndUserIdAndAppVersionAndSwrveConfig(
      int swrveAppID,
      String swrveAnalyticsKey,
      String userId,
      String appVersion,
      SwrveConfig swrveConfig);

  /**
   * Writes the user id into the config that the next init passes to the SDK; SwrveManager
   * URL-encodes it first.
   */
  void registerPlayer(String userId);

  void logIAPAction(IAPAnalytics filledAnalyticsActionItem);

  void logAdAction(AdActionAnalytics filledAnalyticsActionItem);

  void logFunnelAction(FunnelStepsAnalytics filledAnalyticsActionItem);

  void logNavigationAction(NavigationActionAnalytics filledAnalyticsActionItem);

  void logTimingAction(TimingAnalytics filledAnalyticsActionItem);

  void logPurchaseAction(PurchaseAnalytics filledAnalyticsActionItem);

  void logCurrencyGivenAction(CurrencyGivenAnalytics filledAnalyticsActionItem);

  void logAction(ActionAnalytics filledAnalyticsActionItem);

  void logTestImpressionAction(TestImpressionAnalytics filledAnalyticsActionItem);

  void logErrorAction(ErrorAnalytics filledAnalyticsActionItem);

  void logFailedReceiptAction(FailedReceiptAnalytics filledAnalyticsActionItem);

  /**
   * Accepts any IAnalytics; in SwrveManager the typed log methods above share this same sending
   * path and differ only in their debug log line.
   */
  void logAnalyticsAction(IAnalytics filledAnalyticsActionItem);

  /**
   * The overload without a cost records a cost of 1.
   */
  void logSwrvePurchase(String gameCurrencyName, int itemCount, String currency, int costInCents);

  void logSwrvePurchase(String gameCurrencyName, int itemCount, String currency);

  void logSwrveCurrencyGiven(String gameCurrencyName, double count);

  /**
   * A null iapRewards selects the SDK call that takes no rewards.
   */
  void logGoogleIAPAction(
      String sku,
      double price,
      String currency,
      String googleIAPJSONData,
      String googleIAPSignature,
      SwrveIAPRewards iapRewards);

  void logGenericAction(String eventType);

  /**
   * The payload map is serialized to a JSON string before being wrapped in an analytics object.
   */
  void logGenericAction(String eventType, HashMap<String, Object> payload);

  SwrveConfig getSwrveConfig();

  Swrve getSDK();

  String getLibVersion();
}
