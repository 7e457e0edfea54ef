/*
 * Static bridge between one Android activity and the Swrve analytics manager. initialize stores
 * the activity, then creates and configures the manager. getAnalyticsManager rebuilds the manager
 * from that stored activity if needed. The lifecycle methods forward activity events to the SDK,
 * and logEvent sends named events with a JSON payload or none. initialize must run before any
 * other call.
 */
package com.evtetec.Swrve;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melrenix.swrvemanager.SwrveManager;
import com.melrenix.swrvemanager.analytics.GenericStringAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class SwrveEngine
{
	/**
	 * Shared by every method and set only by initialize; while it is null, getAnalyticsManager
	 * returns null.
	 */
	private static Activity _activity;

	public static void initialize(Activity act)
	{
		_activity = act;

		SwrveManager manager = SwrveManager.createInstance(_activity);

		Log.i("WMW-P", "SwrveEngine initialize swrve production");
		manager.initWithAnalyticsKeySecret(0, "YOUR_SWRVE_API_KEY");
	}

	public static SwrveManager getAnalyticsManager()
	{
		if (_activity == null)
		{
			return null;
		}

		SwrveManager manager = SwrveManager.getInstance();
		// When no instance exists, it is rebuilt from the stored activity and then fetched again.
		if (manager == null)
		{
			initialize(_activity);
			manager = SwrveManager.getInstance();
		}

		return manager;
	}

	public static void logApplicationOnStart()
	{

	}

	/**
	 * These lifecycle forwarders call getInstance directly, so a manager must already exist.
	 */
	public static void logApplicationOnFinish()
	{
		SwrveManager.getInstance().getSDK().onDestroy(_activity);
	}

	public static void logApplicationOnPause()
	{
		SwrveManager.getInstance().getSDK().onPause();
	}

	public static void logApplicationOnResume()
	{
		SwrveManager.getInstance().getSDK().onResume(_activity);
	}

	public static void logApplicationOnLowMemory()
	{
		SwrveManager.getInstance().getSDK().onLowMemory();
	}

	public static void logApplicationOnNewIntent(Intent intent)
	{
		SwrveManager.getInstance().getSDK().onNewIntent(intent);
	}

	public static void logEvent(String name, JSONObject parameters)
	{
		// The JSON object is turned back into a string and wrapped in a GenericStringAnalytics
		// action.
		getAnalyticsManager().logAnalyticsAction(new GenericStringAnalytics(name, parameters.toString()));
	}

	public static void logEvent(String name, String parameters)
	{
		// Parameters must be non-null; an empty string sends the event without a payload.
		if (parameters.length() == 0)
		{
			getAnalyticsManager().logGenericAction(name);
			return;
		}

		try
		{
			// Parsing first means only valid JSON is sent; for example, "{\"a\":1}" is logged,
			// while "abc" goes to the catch below.
			logEvent(name, new JSONObject(parameters));
		}
		catch (JSONException e)
		{
			// Malformed JSON is only printed and not sent; the caller sees no failure.
			e.printStackTrace();
		}
	}
}
