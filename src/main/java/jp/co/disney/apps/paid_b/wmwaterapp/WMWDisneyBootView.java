package jp.co.disney.apps.paid_b.wmwaterapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;

import com.evtetec.SPP2.CallDownloadBaseApp;

/**
 * Shown at boot. Starts the base app's download when the base app is not installed.
 */
public class WMWDisneyBootView extends View {
	/** where the base app is downloaded from; the default is the server stand-in on this machine */
	public static String urlBaseApp = "http://localhost:8080/BaseApp.apk";
	/** the base app's package; the real one is not part of this project */
	public static String packageBaseApp = "YOUR_BASE_APP_PACKAGE";
	/** request code of the install; billing uses 0 for its purchases */
	public static final int REQUEST_INSTALL_BASE_APP = 1;

	private static Activity activity;

	public WMWDisneyBootView(Activity act) {
		super(act);
		activity = act;
		setBackgroundColor(Color.DKGRAY);
		try {
			act.getPackageManager().getPackageInfo(packageBaseApp, 0);
		} catch (PackageManager.NameNotFoundException e) {
			CallDownloadBaseApp download = new CallDownloadBaseApp();
			download.context = act;
			download.requestCode = REQUEST_INSTALL_BASE_APP;
			download.execute();
		}
	}

	public static void startInstallForResult(Intent in) {
		activity.startActivityForResult(in, REQUEST_INSTALL_BASE_APP);
	}

	public static void finishContentApp() {
		activity.finish();
	}
}
