package com.melrenix.swrvemanager.analytics;

/** Filled in by the game; sent through SwrveManager. */
public interface PurchaseAnalytics extends IAnalytics {
}
