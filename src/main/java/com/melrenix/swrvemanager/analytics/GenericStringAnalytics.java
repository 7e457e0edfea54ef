package com.melrenix.swrvemanager.analytics;

import java.util.HashMap;

/**
 * An event named by its type, with an optional payload string kept under the event's name.
 */
public class GenericStringAnalytics implements IAnalytics {
  private String eventType;
  private String payload;

  public GenericStringAnalytics(String eventType) {
    this.eventType = eventType;
  }

  public GenericStringAnalytics(String eventType, String payload) {
    this.eventType = eventType;
    this.payload = payload;
  }

  @Override
  public String getSwrveEvent() {
    return eventType;
  }

  @Override
  public HashMap<String, Object> serialize() {
    if (payload == null) {
      return null;
    }
    HashMap<String, Object> payloadDictionary = new HashMap<>();
    payloadDictionary.put(eventType, payload);
    return payloadDictionary;
  }
}
