package com.dallaro.electricMiles.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.mitaria.em.EntriesActivity;
import com.dallaro.electricMiles.R;

public class DailymileService extends Service {

	private NotificationManager mNM;

	private static final String TAG = "ElectricMiles.DailymileService";

	// Unique Identification Number for the Notification.
	// We use it on Notification start, and to cancel it.
	private int NOTIFICATION = R.string.dailymile_service_started;

	/**
	 * Hands same-process clients the running service instance directly through onBind.
	 */
	public class LocalBinder extends Binder{
		public DailymileService getService(){
			return DailymileService.this;
		}
	}

	@Override
	public void onCreate(){
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID){
		Log.i(TAG, "Received start id " + startID + ": " + intent);
		return START_STICKY;
	}

	@Override
	public void onDestroy(){
		mNM.cancel(NOTIFICATION);
		Toast.makeText(this, R.string.dailymile_service_stopped, Toast.LENGTH_SHORT).show();
	}

	@Override
	public IBinder onBind(Intent intent){
		return mBinder;
	}


	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Show a notification while this service is running.
	 */
	private void showNotification() {
		// Use the same text for the ticker and the expanded notification
		CharSequence text = getText(R.string.dailymile_service_started);
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.icon, text,
				System.currentTimeMillis());
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, EntriesActivity.class), 0);
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, getText(R.string.dailymile_service_label),
				text, contentIntent);
		// Send the notification.
		mNM.notify(NOTIFICATION, notification);
	}



}
