package com.melrenix.swrvemanager.analytics;

/** Filled in by the game; sent through SwrveManager. */
public interface ActionAnalytics extends IAnalytics {
}
