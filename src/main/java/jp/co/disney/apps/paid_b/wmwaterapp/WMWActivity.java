/*
 * Entry activity of the game: after BaseActivity sets up billing it starts SwrveEngine, shows the
 * boot view, which may start the base app's download, and reports each lifecycle step to
 * SwrveEngine.
 */
package jp.co.disney.apps.paid_b.wmwaterapp;

import android.content.Intent;
import android.os.Bundle;

import com.evtetec.Swrve.SwrveEngine;
import com.evtetec.common.BaseActivity;

public class WMWActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialized before the boot view is built and before any of the log calls below.
		SwrveEngine.initialize(this);
		setContentView(new WMWDisneyBootView(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		SwrveEngine.logApplicationOnStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SwrveEngine.logApplicationOnResume();
	}

	@Override
	protected void onPause() {
		// Pause and destroy are logged before the super call, the other steps after it.
		SwrveEngine.logApplicationOnPause();
		super.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		SwrveEngine.logApplicationOnLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SwrveEngine.logApplicationOnNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		SwrveEngine.logApplicationOnFinish();
		super.onDestroy();
	}
}
