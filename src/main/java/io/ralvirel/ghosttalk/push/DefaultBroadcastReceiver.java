/*
 * Turns an incoming broadcast into a tapped-to-open chat notification. onReceive reads the thread
 * id, sender id, title and body from the intent extras and builds an intent that reopens
 * MainActivity for that thread. createMessageNotification fills in a fixed icon, the default
 * notification sound and a badge number, then hands off to createAlertNotification, which posts
 * the notification and finally calls wakeScreen. Every notification shares one id, so a new
 * message replaces the one already shown rather than stacking.
 */
package io.ralvirel.ghosttalk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

public class DefaultBroadcastReceiver extends WakefulBroadcastReceiver {
	/**
	 * Fixed id passed to notify, so each new alert overwrites the previous one in the shade.
	 */
	public static final int MESSAGE_NOTIFICATION_ID = 1001;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extras bundle is read directly, so the broadcast is expected to carry extras.
		Bundle data = intent.getExtras();

		String entityID = data.getString("ghosttalk_thread_entity_id");
		String userID = data.getString(Define.USER_ENTITY_ID);
		String title = data.getString("gcm.notification.title");
		String body = data.getString("gcm.notification.body");
        String category = data.getString("gcm.notification.click_action");

		Intent broadIntent = new Intent(context, MainActivity.class);
		broadIntent.putExtra("ghosttalk_thread_entity_id", entityID);
		// Using the thread id as the action keeps intents for different threads from matching one
		// another when PendingIntents are compared.
		broadIntent.setAction(entityID);
		// If MainActivity is already in the task, the activities above it are closed instead of
		// opening a second copy.
		broadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		createMessageNotification(context,broadIntent, userID, title, body);
	}

	public static void createMessageNotification(Context context, Intent broadIntent, String senderID, String title,
			String message) {

		// The decoded bitmap is only checked for null further down to decide whether to apply the
		// inbox style.
		Bitmap photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_search);
		int smallIcon  = R.drawable.icon_search;
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		int badgeCount = -1;
		createAlertNotification(context, broadIntent, title, message, photo, smallIcon, soundUri, badgeCount);
	}

	public static void createAlertNotification(Context context, Intent broadIntent, String title, String message,
			Bitmap photo, int icon, Uri sound, int number) {

		// opens the given intent when the user taps the notification

		PendingIntent contentIntent = null;
		
		// FLAG_CANCEL_CURRENT cancels any matching pending intent, so the newest thread id in the
		// extras is the one delivered on tap.
		contentIntent = PendingIntent.getActivity(context, 0, broadIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// The vibration pattern is off/on pairs in milliseconds: start at once, buzz 250, pause
		// 100, buzz 250.
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(icon)
				.setVibrate(new long[] { 0,250,100,250 })
				.setSound(sound)
				.setNumber(number)
				.setContentIntent(contentIntent)
				.setTicker(title+": "+message)
		        .setPriority(Notification.PRIORITY_HIGH);
		
		// Only the title and summary go into the inbox style; the bitmap itself is not attached to
		// the notification.
		if (photo != null) {
			Notification.Style style = null;
			
			style = new Notification.InboxStyle()
					.setBigContentTitle(title)
					.setSummaryText(message);

			builder = builder.setStyle(style);
		}

		Notification notification = builder.build();

		// OR-ing keeps the flags the builder set and adds auto-cancel.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
		
		wakeScreen(context);
	}

	private static void wakeScreen(Context context) {
		boolean screenOn = false;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// Above KITKAT_WATCH (API 21 and later) isInteractive is used; older releases fall back to
		// isScreenOn.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			screenOn = pm.isInteractive();
		} else {
			screenOn = pm.isScreenOn();
		}

		if (!screenOn) {

			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
			// ON_AFTER_RELEASE keeps it lit for a while after release.
			int field = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;

			PowerManager.WakeLock wl = pm.newWakeLock(field, "MyLock");
			// The 5000 ms timeout is an upper bound; the lock is released on the very next line.
			wl.acquire(5000);
			wl.release();
		}
	}
	
}
