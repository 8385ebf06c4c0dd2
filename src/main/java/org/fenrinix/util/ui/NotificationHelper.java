/*
 * Builds notifications for the app on two channels. One has default importance with light and a
 * short vibration, for one-off messages; the other has low importance and is silent, for a
 * persistent ongoing status. Each method first registers its channel on Android O and later, then
 * builds with NotificationCompat, and tapping the notification opens the TechoLite activity.
 * setNotification posts the ongoing status under a fixed id, whereas generateStartupNotification
 * only returns an equivalent notification with a trimmed status in its title.
 */
package org.fenrinix.util.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.fenrinix.techolite.R;
import org.fenrinix.techolite.TechoLite;

public class NotificationHelper {
	/**
	 * The first id is for temporary messages and the ON id for the ongoing status; setNotification
	 * and generateStartupNotification create the ON channel with identical settings, so they share
	 * its behavior.
	 */
	private static String NOTIFICATION_CHANNEL_ID = "org.fenrinix.techolite.notification",
			NOTIFICATION_CHANNEL_DESCRIPTION = "Channel Description",
			NOTIFICATION_CHANNEL_ON_ID = "org.fenrinix.techolite.notification.ongoing";

	@SuppressWarnings("deprecation")
	public static void setTempNotification(Context activity, String msg) {
		
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// On O and later, a notification whose channel was never created is not shown, so the
		// channel is registered before every post.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Register the channel with the system. You can't change the
			// importance
			// or other notification behaviors after this.
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, activity.getString(R.string.app_name), importance);
			mChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.GREEN);
			mChannel.enableVibration(true);
			// The pattern alternates off and on durations in milliseconds: no delay, then 100 ms
			// of vibration.
			mChannel.setVibrationPattern(new long[] { 0L, 100L });
			notificationManager.createNotificationChannel(mChannel);
		}
		Notification notification = new Notification(R.drawable.noti, null, System.currentTimeMillis());
		Intent notifyIntent = new Intent(activity, TechoLite.class);
		// With request code 0 and no flags, every notification here gets an equivalent
		// PendingIntent targeting TechoLite.
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notifyIntent, 0);
		// Text longer than 50 characters is cut to its first 50, so an 80-character message shows
		// characters 0 to 49; msg must be non-null because length() is called on it.
		if (msg.length() > 50)
			notification = new NotificationCompat.Builder(activity.getApplicationContext(), NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.noti).setContentTitle(activity.getString(R.string.app_name)).setContentText(msg.substring(0, 50)).setContentIntent(contentIntent).build();
		else
			notification = new NotificationCompat.Builder(activity.getApplicationContext(), NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.noti).setContentTitle(activity.getString(R.string.app_name)).setContentText(msg).setContentIntent(contentIntent).build();
		// This is set after build(), so the built notification also asks for the device's default
		// light behavior.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// The id hashes the message together with the current time, so the same message posted at
		// different milliseconds appears as separate entries instead of replacing the earlier one.
		notificationManager.notify((msg + System.currentTimeMillis()).hashCode(), notification);
	}

	@SuppressWarnings("deprecation")
	public static void setNotification(Context activity, String msg) {
		
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			// Register the channel with the system. You can't change the
			// importance
			// or other notification behaviors after this.
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ON_ID, activity.getString(R.string.app_name) + " " + activity.getString(R.string.shortcutswitch), importance);
			// A null sound plus disabled lights and vibration keeps the ongoing status from
			// alerting on each update.
			mChannel.setSound(null, null);
			mChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
			mChannel.enableLights(false);
			mChannel.setLightColor(Color.GREEN);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		Notification notification = new Notification(R.drawable.noti, activity.getString(R.string.app_name), System.currentTimeMillis());
		Intent notifyIntent = new Intent(activity, TechoLite.class);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notifyIntent, 0);

		// msg is appended directly to the app name with no separator, so callers supply any
		// leading space or punctuation.
		notification = new NotificationCompat.Builder(activity.getApplicationContext(), NOTIFICATION_CHANNEL_ON_ID).setSmallIcon(R.drawable.noti).setOngoing(true).setContentTitle(activity.getString(R.string.app_name) + msg).setContentText(activity.getString(R.string.notification_info)).setContentIntent(contentIntent).build();
		// Because the id is fixed, each call replaces the single ongoing notification instead of
		// adding another.
		notificationManager.notify(R.string.app_name, notification);

	}

	@SuppressWarnings("deprecation")
	public static Notification generateStartupNotification(Context activity, String status) {
		// Status "" gives the bare app name as title, while "Running" gives the app name followed
		// by ": Running"; statuses over 50 characters are truncated first.
		String statusB = "";
		if (status.length() > 50)
			status = status.substring(0, 50);
		if (!status.equals(""))
			statusB = ": ";

		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			// Register the channel with the system. You can't change the
			// importance
			// or other notification behaviors after this.
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ON_ID, activity.getString(R.string.app_name) + " " + activity.getString(R.string.shortcutswitch), importance);
			mChannel.setSound(null, null);
			mChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
			mChannel.enableLights(false);
			mChannel.setLightColor(Color.GREEN);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		Notification notification = new Notification(R.drawable.noti, activity.getString(R.string.app_name), System.currentTimeMillis());
		Intent notifyIntent = new Intent(activity, TechoLite.class);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notifyIntent, 0);
		// The notification is returned without being posted here; displaying it is left to the
		// caller.
		return new NotificationCompat.Builder(activity.getApplicationContext(), NOTIFICATION_CHANNEL_ON_ID).setSmallIcon(R.drawable.noti).setOngoing(true).setContentTitle(activity.getString(R.string.app_name) + statusB + status).setContentText(activity.getString(R.string.notification_info)).setContentIntent(contentIntent).build();
	}

}
