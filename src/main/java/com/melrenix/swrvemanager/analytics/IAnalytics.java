package com.melrenix.swrvemanager.analytics;

import java.util.HashMap;

/**
 * An analytics event: its name and its payload, or null for an event without one.
 */
public interface IAnalytics {
  String getSwrveEvent();

  HashMap<String, Object> serialize();
}
