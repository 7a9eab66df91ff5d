/*
 * Shows an ongoing notification while the bike link or the GPS screen is in use. start and stop
 * are static helpers that other classes call through startService and stopService. Each
 * onStartCommand posts the notification again under a fixed ID, so repeated starts replace it
 * rather than stacking copies, and onDestroy cancels it. The service cannot be bound.
 */
package com.evritix.ebike;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

@SuppressWarnings("deprecation")
public class EBikeService extends Service
{
	private static final String TAG = EBikeService.class.getSimpleName();
	/**
	 * A fixed ID lets each start replace the same notification and lets onDestroy cancel it.
	 */
	private static final int NOTIFICATION_ID = -3403092;
	private NotificationManager mNotificationManager;

	public static ComponentName start(Context cx)
	{
		// When the service is already running, no second instance is made; onStartCommand runs
		// again and posts the notification again.
		return cx.startService(new Intent(cx, EBikeService.class));
	}

	public static boolean stop(Context cx)
	{
		return cx.stopService(new Intent(cx, EBikeService.class));
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind");
		// Only started use is supported, so bindService gets this exception.
		throw new UnsupportedOperationException("this service can't bind.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand");
		mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
		// Keeps the base Service start mode rather than picking one.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		mNotificationManager.cancel(NOTIFICATION_ID);
		stopForeground(true);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Notification buildNotification()
	{
		Notification notification;
		int apiLevel = Build.VERSION.SDK_INT;
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		String contentTitle = getString(R.string.app_name);
		String contentText = "EBike connection service.";

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and flags 0 return the same PendingIntent on every call. SINGLE_TOP
		// reuses MainActivity when it is already on top.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// Below API 11 the old constructor is used. API 11 to 15 uses getNotification, and API 16
		// and up uses build.
		if (apiLevel < 11)
		{
			String tickerText = getString(R.string.app_name);
			notification = new Notification(icon, tickerText, when);
			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		} else
		{
			Notification.Builder builder = new Notification.Builder(this);
			builder.setWhen(when);
			builder.setSmallIcon(icon);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setContentIntent(contentIntent);
			if (apiLevel < 16)
				notification = builder.getNotification();
			else
				notification = builder.build();
		}
		return notification;
	}
}
