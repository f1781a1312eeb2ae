/*
 * Turns each incoming push message into one notification. Every data pair becomes a string extra
 * on an intent that opens MainActivity, where handleIntent reads page_id or title and message. The
 * notification uses an admin channel on Android O and later, can carry store and link buttons, and
 * has a delete intent that reports dismissal. Every post uses id 1206, so a new message replaces
 * the one still shown.
 */
package ua.in.citybus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * Assigned in onMessageReceived, so createNotificationChannel has to run after that
	 * assignment.
	 */
	private NotificationManager notificationManager;

	/**
	 * The notification id doubles as the request code for this broadcast.
	 */
	private PendingIntent createDismissPendingIntent(Context context, int notificationId)
	{
		Intent dismissIntent = new Intent(context, NotificationDismissedReceiver.class);
		return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, dismissIntent, 0);
	}

	private void createNotificationChannel()
	{
		CharSequence name = getString(R.string.notifications_admin_channel_name);
		String description = getString(R.string.notifications_admin_channel_description);
		int importance = NotificationManager.IMPORTANCE_DEFAULT;

		// This channel id must match the one the builder uses in onMessageReceived.
		NotificationChannel channel = new NotificationChannel("admin_channel", name, importance);
		channel.setDescription(description);
		channel.enableLights(true);
		channel.setLightColor(Color.RED);
		channel.enableVibration(true);

		if(notificationManager != null)
			notificationManager.createNotificationChannel(channel);
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		FirebaseAnalytics.getInstance(this).logEvent("notification_received", null);

		Map<String, String> data = message.getData();

		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity through onNewIntent
		// instead of stacking a second instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bundle extras = new Bundle();

		for(String key : data.keySet())
			extras.putString(key, data.get(key));

		intent.putExtras(extras);

		// FLAG_UPDATE_CURRENT swaps in this message's extras on a pending intent left from an
		// earlier message with request code 0, and ONE_SHOT lets it fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
			PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createNotificationChannel();

		NotificationCompat.Builder notificationBuilder = (new NotificationCompat.Builder(this, "admin_channel"))
			.setSmallIcon(R.drawable.ic_notification)
			.setLargeIcon(Bitmap.createBitmap(BitmapFactory.decodeResource(getApplication().getResources(), R.mipmap.ic_launcher)))
			.setContentTitle(data.get("title"))
			.setContentText(data.get("message"))
			.setAutoCancel(true)
			.setSound(defaultSoundUri)
			.setContentIntent(pendingIntent)
			.setDeleteIntent(createDismissPendingIntent(this, 1206));

		// Only the exact string "true" adds the store button.
		if("true".equals(data.get("play_button")))
		{
			final String appPackageName = CityBusApplication.getInstance().getPackageName();
			Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
			PendingIntent playPendingIntent = PendingIntent.getActivity(this, 1207,
				playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(R.drawable.ic_google_play_notification,
				getString(R.string.notifications_google_play_button), playPendingIntent);
		}

		// A link button needs both a name and a url; either one alone adds nothing.
		if(data.get("button_name") != null && data.get("button_url") != null)
		{
			Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("button_url")));
			PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 1207,
				actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(R.drawable.ic_open_in_new, data.get("button_name"), actionPendingIntent);
		}

		notificationManager.notify(1206, notificationBuilder.build());
	}

	@Override
	public void onNewToken(String token)
	{
		// The refreshed token is stored in Prefs.
		Prefs.setTokenValue(token);
		super.onNewToken(token);
	}
}
