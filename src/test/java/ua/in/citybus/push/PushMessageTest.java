/*
 * Feeds Firebase data messages to MyFirebaseMessagingService and follows them through to the
 * screen: the posted notification, a tap that replays its content intent into MainActivity, and
 * the info dialog, page or favourites dialog the activity then shows. deliver builds a message
 * from key/value pairs and returns the notification posted under a fixed id. tap rebuilds the main
 * screen from that notification, and opened presses a dialog button and returns the data of the
 * view intent it starts.
 */
package ua.in.citybus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import ua.in.citybus.MainActivity;
import ua.in.citybus.MyFirebaseMessagingService;
import ua.in.citybus.NotificationDismissedReceiver;
import ua.in.citybus.Screens;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.util.Prefs;

/** Push messages, from the service's notification into the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /** Delivers a data message to the service as Firebase would, and returns the notification it posts. */
    private static Notification deliver(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments must come in key, value pairs; each pair becomes one string entry of the
        // message data.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service instance is created through its lifecycle for each message.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under this fixed id, so the lookup finds the notification from the
        // latest delivery.
        Notification notification = shadowOf(manager).getNotification(1206);
        assertNotNull(notification);
        return notification;
    }

    private static MainActivity tap(Notification notification) {
        // AdBlockMonitor statuses are set to false before every tap, so each rebuilt main screen
        // starts from the same state.
        AdBlockMonitor.setAllStatuses(false);
        // The content intent's saved Intent is what a tap would start; the main screen is built
        // from it.
        return Screens.main(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** Taps the notification, then the info dialog's button, which shows that text; returns the address it opened. */
    private static String opened(Notification notification, int which, String text) {
        MainActivity activity = tap(notification);
        // Each call taps again and so builds a new activity, letting one notification be tested
        // for several buttons.
        Button button = ((AlertDialog) Screens.dialog(activity, "info_dialog")).getButton(which);
        assertEquals(text, button.getText().toString());
        button.performClick();
        ShadowLooper.idleMainLooper();
        // The button starts a VIEW intent; its data string is returned for comparison.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void messageNotifiesOnTheAdminChannelAndItsTapShowsTheInfoDialog() {
        String play = RuntimeEnvironment.getApplication().getString(R.string.notifications_google_play_button);
        // With only play_button set, the play button takes the neutral slot and the negative
        // button is hidden.
        AlertDialog playOnly = (AlertDialog) Screens.dialog(tap(deliver("title", "t", "message", "m", "play_button", "true")), "info_dialog");
        assertEquals(play, playOnly.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, playOnly.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // With a custom button added, the custom button takes the neutral slot and the play button
        // moves to the negative one, as the opened calls below show.
        Notification notification = deliver("title", "New timetable", "message", "From Monday",
                "play_button", "true", "button_name", "Read", "button_url", "https://example.com/news");
        assertEquals("admin_channel", notification.getChannelId());
        assertEquals("New timetable", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From Monday", notification.extras.getString(Notification.EXTRA_TEXT));
        // Two actions are attached, and the custom button is the second.
        assertEquals(2, notification.actions.length);
        assertEquals("Read", notification.actions[1].title.toString());
        assertNotNull(notification.extras.get(Notification.EXTRA_LARGE_ICON));

        MainActivity activity = tap(notification);
        AlertDialog dialog = (AlertDialog) Screens.dialog(activity, "info_dialog");
        List<String> texts = Screens.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("New timetable") && texts.contains("From Monday"));
        // A message with no page_id leaves the tracking page showing beneath the dialog.
        assertTrue(Screens.fragment(activity, "tracking_fragment").isVisible());
        assertEquals(activity.getString(R.string.dialog_button_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("https://example.com/news", opened(notification, DialogInterface.BUTTON_NEUTRAL, "Read"));
        assertEquals("market://details?id=" + activity.getPackageName(),
                opened(notification, DialogInterface.BUTTON_NEGATIVE, play));

        PendingIntent dismissed = notification.deleteIntent;
        Intent broadcast = shadowOf(dismissed).getSavedIntent();
        assertEquals(NotificationDismissedReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Resolving the delete broadcast through the package manager shows the receiver is
        // declared in the manifest; it is then run directly with that intent.
        assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(broadcast, 0).size());
        new NotificationDismissedReceiver().onReceive(RuntimeEnvironment.getApplication(), broadcast);
    }

    @Test
    public void messageWithAPageOpensThatPageAndWithDialogTheFavourites() {
        // page_id 2 opens the routes page.
        MainActivity routes = tap(deliver("title", "t", "message", "m", "page_id", "2"));
        assertTrue(Screens.fragment(routes, "routes_fragment").isVisible());

        // page_id 5 with dialog 1 opens the stops page plus the favourites dialog. A message with
        // no title or text still posts a notification, since deliver asserts one.
        MainActivity stops = tap(deliver("page_id", "5", "dialog", "1"));
        assertTrue(Screens.fragment(stops, "stops_fragment").isVisible());
        assertNotNull(Screens.fragment(stops, "favourites_dialog"));
    }

    @Test
    public void aNewTokenIsStored() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", Prefs.getToken());
    }
}
