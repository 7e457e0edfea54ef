/*
 * Downloads an APK from the URL in WMWDisneyBootView.urlBaseApp on a background thread, then hands
 * it to the system installer. onPreExecute shows a horizontal progress dialog, doInBackground
 * calls runDownload to buffer the response and save it in the app's files directory, and
 * onPostExecute either calls runInstall or shows an error dialog that finishes the activity. The
 * context field must be set before execute, and must be a WMWActivity for the error path.
 */
package com.evtetec.SPP2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.disney.apps.paid_b.wmwaterapp.WMWActivity;
import jp.co.disney.apps.paid_b.wmwaterapp.WMWDisneyBootView;

public class CallDownloadBaseApp extends AsyncTask<Object, Object, Object> {
	private String TAG = "appdebug";
	ProgressDialog dialog;
	public Context context;
	public int requestCode;
	private int timeout = 10000;
	/**
	 * Set to true only after the whole body is written; an early return or an IOException leaves
	 * it false, which sends onPostExecute to the error dialog.
	 */
	private boolean flagDownload = false;
	/**
	 * Static, so the last reported percentage is shared across instances and a repeated tens value
	 * is not pushed again.
	 */
	public static int progress = 0;
	
	@Override
	protected void onPreExecute() {
		this.dialog = new ProgressDialog(this.context);
        this.dialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.setMessage("Downloading DisneyMarket...");
        this.dialog.setCancelable(false);
        this.dialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		runDownload();
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		dialog.cancel();
		if(flagDownload){			
			runInstall();
		} else {
			Log.d(TAG, "Download BaseApp Error");
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("インターネットに接続できません");
			dialog.setCancelable(false);
			
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					((WMWActivity) context).finish();
				}
			});
			dialog.show();
		
		}
		
	}

	/**
	 * Install the downloaded BaseApp
	 */
	public void runInstall(){
		// Rebuilds the file name from the last path segment, as runDownload does, so a URL ending
		// in "/Base.apk" installs the saved Base.apk.
		String[] fileUrl = WMWDisneyBootView.urlBaseApp.split("/");
		String appName =  fileUrl[fileUrl.length - 1];

		 Intent in = new Intent();
		in.setAction(android.content.Intent.ACTION_VIEW);
		in.setDataAndType(
                Uri.parse("file:///data/data/jp.co.disney.apps.paid_b.wmwaterapp/files/"+appName),
                "application/vnd.android.package-archive");

		WMWDisneyBootView.startInstallForResult(in);
	}
	
	/**
	 * Download BaseApp
	 */
	public void runDownload(){
		String url = WMWDisneyBootView.urlBaseApp;
		Log.d(TAG, url);
		long timeInit = System.currentTimeMillis();
		int lengthSize = 0;
		try {		
			NetworkManager netManager = new NetworkManager(context);
			netManager.getHttpCode(url);
			URL serverUrl = new URL(url);
			String[] fileUrl = url.split("/");
			String appName =  fileUrl[fileUrl.length - 1];
			
			HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			
			String filePath = context.getFilesDir().getAbsolutePath()+"/"+appName;
			
			Log.d(TAG, "src: " + filePath);
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			Log.d(TAG, "connect...");
			connection.connect();	
			
			lengthSize = connection.getContentLength();
			Log.d(TAG, "lengthSize "+lengthSize);
			
			// getContentLength returns -1 when the server sends no length; the buffer is sized
			// from it, so a missing or zero length aborts with flagDownload still false.
			if(lengthSize <= 0){
				connection.disconnect();
				flagDownload = false;
				return;
			}
			
			Log.d(TAG, "download BaseApp from url:"+serverUrl);
			Log.d(TAG, "download begining.....");
			
			byte[] array = new byte[lengthSize+2];
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			// MODE_WORLD_READABLE lets other processes read the file, which the installer opened
			// by the file URI in runInstall relies on.
			FileOutputStream fos = context.openFileOutput(appName, Context.MODE_WORLD_READABLE);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			
			int current = bis.read(array, 0, array.length);
			
			int read = 0;
			int percent = 0;
			
			do {
				read = bis.read(array, current, (array.length - current));
				Log.d(TAG,""+read);
				if (read >= 0) {
					current = current + read;
				}
				// Example: with 2000 bytes expected and 1000 read, percent is 50, a multiple of
				// ten unlike progress, so the dialog moves to 50.
				percent = (100*current)/lengthSize;
				if((percent%10 == 0 && progress != percent) ){
					progress = percent;
					dialog.setProgress(progress);
				}
			} while (read > -1);
			
			Log.d(TAG, "current "+current);
			
			bos.write(array, 0, current);
			bos.flush();
			bos.close();
			bis.close();
			connection.disconnect();

			flagDownload = true;
			Log.d(TAG, "download ready in "
					+ ((System.currentTimeMillis() - timeInit) / 1000)
					+ " sec ");
			
		} catch (IOException e) {
			Log.d(TAG, "Disconnect.....");
			Log.d(TAG, "Error: " + e);
				
		}
	}
	
	
}
