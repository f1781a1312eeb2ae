/*
 * Drives the feedback screen end to end: opening it from the drawer, waiting for its captcha,
 * validating the form, posting it and showing the server's answer. `open` follows the intent the
 * drawer fires and builds the activity from it; `openFeedback` also waits until the send button is
 * enabled. Tests stop and restart the server to cover a captcha that comes late and a post that
 * fails, and they read back what the server kept and what was stored in prefs.
 */
package ua.in.citybus.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import stub.server.CityServer;
import ua.in.citybus.MainActivity;
import ua.in.citybus.Screens;
import ua.in.citybus.TestServer;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;

/** Feedback, captcha then post, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Started before and stopped after each test; some tests stop and restart it in the middle.
     */
    private CityServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The feedback screen as the drawer opens it. */
    private static FeedbackActivity open() {
        // The drawer only starts the activity; the started intent is then taken and used to build
        // and set up the screen as the app would open it.
        MainActivity main = Screens.mainWithoutTutorial();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    /** The feedback screen once its captcha has loaded. */
    private static FeedbackActivity openFeedback() {
        // The send button stays disabled until the captcha has arrived, and the connecting
        // indicator must be hidden once it has.
        FeedbackActivity feedback = open();
        Screens.waitFor(() -> feedback.findViewById(R.id.send).isEnabled());
        assertEquals(View.GONE, feedback.findViewById(R.id.connecting).getVisibility());
        return feedback;
    }

    @Test
    public void sendWaitsForTheCaptchaWhichIsAskedAgainUntilItComes() throws Exception {
        // The port is kept so the server can come back where the app keeps asking.
        int port = server.getPort();
        // The server is down before the screen opens, so the first captcha request fails.
        server.stop();
        FeedbackActivity feedback = open();
        Screens.settle(feedback);
        assertFalse(feedback.findViewById(R.id.send).isEnabled());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.connecting).getVisibility());

        // Once the server is back, a repeated request gets the captcha and enables sending.
        server.start(port);
        Screens.waitFor(() -> feedback.findViewById(R.id.send).isEnabled());
        assertEquals(View.GONE, feedback.findViewById(R.id.connecting).getVisibility());
    }

    private static void fill(FeedbackActivity feedback, String name, String email, String text) {
        ((EditText) feedback.findViewById(R.id.name)).setText(name);
        ((EditText) feedback.findViewById(R.id.email)).setText(email);
        ((EditText) feedback.findViewById(R.id.text)).setText(text);
    }

    /**
     * Returns null when the field shows no error.
     */
    private static CharSequence error(FeedbackActivity feedback, int fieldId) {
        return ((EditText) feedback.findViewById(fieldId)).getError();
    }

    @Test
    public void aCorrectFormIsPostedAndKeptByTheServer() {
        // A stored user name is placed in the name field when the screen opens.
        Prefs.setUserName("Olena");
        FeedbackActivity feedback = openFeedback();
        assertEquals("Olena", ((EditText) feedback.findViewById(R.id.name)).getText().toString());

        fill(feedback, "Taras", "taras@example.com", "Route 12 runs late");
        feedback.findViewById(R.id.send).performClick();
        // After a successful post the form is hidden and the done view is shown.
        Screens.waitFor(() -> feedback.findViewById(R.id.done).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, feedback.findViewById(R.id.form).getVisibility());

        assertEquals(1, server.getFeedback().size());
        Map<String, String> kept = server.getFeedback().get(0);
        assertEquals("Taras", kept.get("name"));
        assertEquals("taras@example.com", kept.get("email"));
        assertEquals("Route 12 runs late", kept.get("text"));
        // The name that was sent replaces the stored user name.
        assertEquals("Taras", Prefs.getUserName());
    }

    @Test
    public void invalidFieldsShowTheirErrorAndSendNothingUntilFixed() {
        FeedbackActivity feedback = openFeedback();
        fill(feedback, "", "", "");
        feedback.findViewById(R.id.send).performClick();
        // With everything empty, the check reports the name field first as required.
        assertEquals(feedback.getString(R.string.feedback_required), error(feedback, R.id.name));

        fill(feedback, "Taras", "not-an-email", "text");
        feedback.findViewById(R.id.send).performClick();
        assertEquals(feedback.getString(R.string.feedback_incorrect_email), error(feedback, R.id.email));

        // Text of only spaces counts as empty.
        fill(feedback, "Taras", "taras@example.com", "   ");
        feedback.findViewById(R.id.send).performClick();
        assertEquals(feedback.getString(R.string.feedback_required), error(feedback, R.id.text));
        // No invalid attempt reaches the server.
        assertEquals(0, server.getFeedback().size());

        ((EditText) feedback.findViewById(R.id.text)).setText("Now with text");
        // Editing the text clears its error, and the earlier email error is gone as well.
        Screens.waitFor(() -> error(feedback, R.id.text) == null);
        assertNull(error(feedback, R.id.email));
    }

    @Test
    public void aWrongCaptchaShowsTheServersMessagesAndAServerErrorTheErrorToast() {
        FeedbackActivity feedback = openFeedback();
        // Overwriting the captcha answer in the view model makes the server reject the post.
        FeedbackViewModel model = ViewModelProviders.of(feedback).get(FeedbackViewModel.class);
        model.captcha.setValue("wrong");
        fill(feedback, "Taras", "taras@example.com", "Route 12 runs late");
        feedback.findViewById(R.id.send).performClick();
        // The server's rejection message is shown as a toast and the form stays open for another
        // try.
        Screens.waitFor(() -> "Wrong captcha".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.form).getVisibility());
        assertEquals(0, server.getFeedback().size());

        // With the server down, the post fails and the app's generic error toast is shown instead.
        server.stop();
        feedback.findViewById(R.id.send).performClick();
        Screens.waitFor(() -> feedback.getString(R.string.feedback_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.form).getVisibility());
        // Lets pending work finish before teardown.
        Screens.settle(feedback);
    }
}
