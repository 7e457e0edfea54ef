/*
 * Reacts to a broadcast whose integer extra resultBroascastWitch picks the action: 1 and 2 toast
 * the string extra resultXMLBroascast, 1 also calls WMWDisneyBootView.finishContentApp, 3 toasts
 * it with a success prefix, and 0 or any other value does nothing.
 */
package com.evtetec.SPP2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import jp.co.disney.apps.paid_b.wmwaterapp.WMWDisneyBootView;

public class ListenResultReceive extends BroadcastReceiver {
	String TAG = "appdebug";
	@Override
	public void onReceive(Context context, Intent intent) {

		// Intents without extras are ignored; when the key is absent getInt returns 0, which falls
		// into the empty case.
		if (intent.getExtras() == null) {
			return;
		}else
		Log.d(TAG,"thi is roascast recceive");
		int which = intent.getExtras().getInt("resultBroascastWitch");
		Log.d(TAG, "which:"+which);
		switch (which) {

		case 0:
 
			break;
		case 1:
			Log.d(TAG, "This is versionUp BaseApp");
			String basestrLog = intent.getExtras().getString(
					"resultXMLBroascast");
			if (basestrLog != null) {
				Log.d(TAG, basestrLog);
				Toast.makeText(context, basestrLog, Toast.LENGTH_LONG).show();
			}
			// Runs even when no message string was sent.
			WMWDisneyBootView.finishContentApp();
			break;
		case 2:
			Log.d(TAG, "This is versionUp ContentApp");
			String contentstAppstrLog = intent.getExtras().getString(
					"resultXMLBroascast");
			if (contentstAppstrLog != null) {
				Log.d(TAG, contentstAppstrLog);
				Toast.makeText(context, contentstAppstrLog, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case 3:
			Log.d(TAG, "This is Download Asset");
			String assetsLog = intent.getExtras().getString(
					"resultXMLBroascast");
			if (assetsLog != null) {
				Log.d(TAG, assetsLog);
				Toast.makeText(context, "Download successful: "+assetsLog, Toast.LENGTH_LONG)
						.show();
			}
			break;

		default:

			break;
		}

	}

}
