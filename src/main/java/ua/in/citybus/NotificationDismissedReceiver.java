/*
 * Receives the delete intent attached to push notifications and logs a dismissal event to
 * analytics, doing nothing more.
 */
package ua.in.citybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

public class NotificationDismissedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		FirebaseAnalytics.getInstance(context).logEvent("notification_dismissed", null);
	}
}
