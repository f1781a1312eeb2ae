package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ua.in.citybus.sumy.R;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.tutorial.TutorialShowcase;

/**
 * What the tests of start, tutorial, settings, subscriptions, feedback and push messages share: the main screen
 * started as the launcher starts it, Remote Config values as a fetch would bring them, and waiting on the main
 * looper for replies that arrive from other threads.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Robolectric keeps the app's static state from one test to the next but never detaches the windows of an
     * earlier test's activities, so a tutorial tip left on such a screen would count as on screen for ever (and
     * refuse back). Called before a test that presses back.
     */
    public static void forgetEarlierScreens() {
        // Looked up by name, so renaming the private static field breaks this at run time.
        ReflectionHelpers.setStaticField(TutorialShowcase.class, "onScreen", 0);
    }

    /** The main screen as the launcher (or the given intent) opens it, with the looper idled. */
    public static MainActivity main(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The main screen with the tutorial already over (as after its "skip"). */
    public static MainActivity mainWithoutTutorial() {
        AdBlockMonitor.setAllStatuses(false);
        return main(null);
    }

    /**
     * Lets animations (fades, the drawer) run frame by frame for about a second of the main looper's clock. Nothing
     * is drawn under Robolectric, so the drawer's settling, which a real screen drives from drawing, is driven here.
     */
    public static void settle(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 60 steps of 20 ms move the clock 1200 ms, which covers the 500 ms show delay plus a 300
        // ms fade.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The drawer's scroller advances only on computeScroll, which drawing would otherwise
            // call.
            if (drawer != null) drawer.computeScroll();
        }
    }

    public static void config(String... keysAndValues) {
        FirebaseRemoteConfig config = CityBusApplication.getInstance().getRemoteConfig();
        // Arguments come in key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.setFetchedValue(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Fetched values are read only after activation.
        config.activateFetched();
    }

    /** Runs the main looper (its clock moving on in 20 ms steps) until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        Waiting.until("the condition", () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)), condition);
        // Runs whatever is due at the current clock time once the condition has held.
        ShadowLooper.idleMainLooper();
    }

    public static Fragment fragment(androidx.fragment.app.FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog of a dialog fragment shown under the tag, or null. */
    public static Dialog dialog(androidx.fragment.app.FragmentActivity activity, String tag) {
        Fragment fragment = fragment(activity, tag);
        // Null when the tag is missing, when the fragment is not a DialogFragment, or before its
        // dialog exists.
        return fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An INVISIBLE or GONE view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out; the order is depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
