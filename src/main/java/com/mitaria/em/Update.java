/*
 * Downloads an update APK into the app's private files directory while a horizontal progress
 * dialog tracks it, then hands the file to the package installer. DailyMileClient performs the
 * download with this activity as DownloadConsumer, posts progress through the Handler from
 * getHandler, and calls didDownload when done.
 */
package com.mitaria.em;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dallaro.electricMiles.DailyMileClient;

import java.io.File;

/**
 * Downloads and launches an upgrade
 */
public class Update extends Activity implements DailyMileClient.DownloadConsumer {
	private static final boolean DEBUG = false;
	private static final String TAG = "ElectricMiles.Update";
	
	//components
	ProgressDialog progressDialog;
	/**
	 * Each message's arg1 is the amount downloaded so far, on the same scale as the dialog maximum
	 * set from getUpdateSize.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int downloaded = msg.arg1;
			progressDialog.setProgress(downloaded);
		}
	};
	
	private static final String APK_NAME = "AndroidMiles.apk";	
	static File download;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//create the progress dialog for the UI
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Downloading update...");
		progressDialog.setProgress(0);
		progressDialog.setMax(DailyMileClient.getUpdateSize());
		// Not cancelable, so the dialog stays up until didDownload dismisses it.
		progressDialog.setCancelable(false);
		
		//create a file for the APK
		File dir = getFilesDir();
		dir.mkdir();
		download = new File(dir,APK_NAME);
		
		DailyMileClient.getClient().requestDownload(this,DailyMileClient.getUpdateURL(), download);
		progressDialog.show();
	}

	private void install(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// the package installer runs as another user and must be able to read the file
		download.setReadable(true, false);
		Uri uri = Uri.fromFile(download);
		Log.d(TAG,"installing from "+uri);
		// ACTION_VIEW with the APK MIME type routes the file to the system package installer.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public void didDownload(boolean downloaded) {
		// On failure the client's own error text is shown when one exists, otherwise a generic
		// message; in every case the dialog closes and this screen finishes.
		if(downloaded)
			install();
		else if(DailyMileClient.hasError())
			Toast.makeText(this, DailyMileClient.getError(), Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, "Dude, update failed. Sorry.", Toast.LENGTH_LONG).show();
		progressDialog.dismiss();
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
}
