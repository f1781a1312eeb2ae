/*
 * Checks the subscriptions screen, the bottom ad banner and purchase signature checks under
 * Robolectric, with test purchases set on the BillingClient and values set through Screens.config.
 * The subscription flow starts from the drawer of a main screen and builds the
 * SubscriptionsActivity from the intent that main started. Banner tests wait until the substitute
 * panel shows, then check the ad views and its share and like buttons. Purchase data signed with
 * freshly made RSA keys shows that only a signature by the matching key verifies.
 */
package ua.in.citybus.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import ua.in.citybus.MainActivity;
import ua.in.citybus.Screens;
import ua.in.citybus.SubscriptionsActivity;
import ua.in.citybus.billing.Security;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tracking.TrackingStateViewModel;
import ua.in.citybus.util.BottomAdController;

/** Subscriptions and the bottom ads; the purchase check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsAndAdsTest {

    /**
     * Purchase JSON used both as the test purchase's data and as the text that sign() signs.
     */
    private static final String SIGNED = "{\"productId\":\"sub_year\",\"purchaseToken\":\"t1\"}";

    @After
    public void noPurchases() {
        // Clears the test purchases after every test, so a purchase set by one test never reaches
        // the next.
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, null);
    }

    private static Intent nextStarted() {
        // Reads from the application's shadow rather than one activity's, so starts from both the
        // main screen and the subscriptions screen are seen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View substitute(MainActivity activity) {
        return activity.findViewById(R.id.ad_bottom_substitute);
    }

    @Test
    public void subscriptionsScreenListsTheProductsAndAPurchaseEndsUnpaid() {
        // Product ids are given as one string separated by "; ", and the list must show both.
        Screens.config("subscriptions_enabled", "true", "subscriptions_ids", "sub_month; sub_year");
        MainActivity main = Screens.mainWithoutTutorial();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_subscriptions, 0);
        // The subscriptions screen is built from the intent the drawer item started, so it gets
        // the same extras.
        SubscriptionsActivity screen = Robolectric.buildActivity(SubscriptionsActivity.class, nextStarted()).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // Rows exist only after the adapter is set and both products are bound, so the test waits
        // for both.
        Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
        assertTrue(Screens.texts(list).toString(), Screens.texts(list).containsAll(java.util.Arrays.asList("sub_month", "sub_year")));

        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // After tapping sub_year the purchase does not complete, so the active mark on that row
        // stays GONE.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.subscription_active).getVisibility());
        screen.onBackPressed();
        assertTrue("back without a purchase is a plain back", screen.isFinishing());
        // Drains every remaining started intent; none may reopen MainActivity after a back without
        // a purchase.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            assertTrue(started.getComponent() == null || !started.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
    }

    @Test
    public void bannerFallsThroughEveryAdToTheSubstitutePanel() {
        // Three ad sources get priorities 3, 2 and 1, and the test expects all of them to fail so
        // the substitute panel takes their place.
        Screens.config("ad_bottom_banner_enabled", "true", "subscriptions_enabled", "true",
                "ad_priority_target", "3", "ad_priority_admob", "2", "ad_priority_fan", "1");
        MainActivity activity = Screens.mainWithoutTutorial();
        Screens.waitFor(() -> substitute(activity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_bottom_target).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_bottom_admob).getVisibility());

        TrackingMapFragment tracking = (TrackingMapFragment) Screens.fragment(activity, "tracking_fragment");
        TrackingStateViewModel state = ViewModelProviders.of(tracking).get(TrackingStateViewModel.class);
        // statusCode is private, so it is read through reflection; the wait holds until it reaches
        // -402.
        androidx.lifecycle.LiveData<Integer> statusCode = org.robolectric.util.ReflectionHelpers.getField(state, "statusCode");
        Screens.waitFor(() -> Integer.valueOf(-402).equals(statusCode.getValue()));

        activity.findViewById(R.id.ad_bottom_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        activity.findViewById(R.id.ad_bottom_like).performClick();
        // The like button's intent data must contain the package id.
        assertTrue(nextStarted().getData().toString().contains("ua.in.citybus.sumy"));
    }

    @Test
    public void anUnverifiablePurchaseLeavesTheAdsOn() throws Exception {
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS,
                Collections.singletonList(new Purchase(SIGNED, "c2lnbmF0dXJl")));
        Screens.config("ad_bottom_banner_enabled", "true", "subscriptions_enabled", "true");
        MainActivity activity = Screens.mainWithoutTutorial();
        Screens.waitFor(() -> substitute(activity).getVisibility() == View.VISIBLE);
        // Checks directly that the same data and signature fail verification.
        assertFalse(BottomAdController.verifyPurchase(SIGNED, "c2lnbmF0dXJl"));
    }

    @Test
    public void onlyASignatureByTheLicenceKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Two separate 2048-bit RSA pairs let the test sign with the matching key and with a
        // foreign one.
        generator.initialize(2048);
        KeyPair licence = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        // The public key's encoded form, Base64 without line breaks, is passed as the licence key
        // string.
        String key = Base64.encodeToString(licence.getPublic().getEncoded(), Base64.NO_WRAP);

        // Cases in order: matching key accepts; a foreign key's signature fails; the same
        // signature over data with t1 changed to t2 fails; an empty key string fails.
        assertTrue(Security.verifyPurchase(key, SIGNED, sign(licence, SIGNED)));
        assertFalse(Security.verifyPurchase(key, SIGNED, sign(other, SIGNED)));
        assertFalse(Security.verifyPurchase(key, SIGNED.replace("t1", "t2"), sign(licence, SIGNED)));
        assertFalse(Security.verifyPurchase("", SIGNED, sign(licence, SIGNED)));
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, encoded Base64 with NO_WRAP, is the form the first
        // assertion shows Security.verifyPurchase accepts.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
