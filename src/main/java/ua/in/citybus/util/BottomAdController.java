/*
 * Chooses and shows the bottom banner ad, and queries and verifies Play purchases. startAds must
 * run first: it initializes Mobile Ads, loads the per-network priorities and finds the container,
 * then calls showBestAd. showBestAd loads the network whose slot has the largest positive
 * priority; slots 0 to 2 are Google ad views and slot 3 is a Facebook banner. When the Facebook
 * banner fails, its listener zeroes slot 3 and calls showBestAd again. With no positive priority
 * left, a share-and-rate substitute layout is shown.
 */
package ua.in.citybus.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Maybe;
import io.reactivex.MaybeOnSubscribe;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.billing.Security;
import ua.in.citybus.sumy.R;

public class BottomAdController implements com.android.billingclient.api.PurchasesUpdatedListener {
    private static final String PLAY_KEY = CityBusApplication.getAppContext().getString(R.string.play_key);
    BillingClient billingClient;
    private FrameLayout bannerContainer;
    AdView adView;
    MainActivity activity;

    /**
     * One priority per network slot, indexed 0 to 3 as in showBestAd. It stays null until startAds
     * runs, and a slot set to 0 is never chosen.
     */
    List<Long> adPriorities;

    public BottomAdController(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Loads a Google ad into the layout view with this id and hands the controller, the view and
     * the slot index to AdCallback.
     */
    private void loadBanner(int id, int idx)     {
        final com.google.android.gms.ads.AdView adView = activity.findViewById(id);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdCallback(this, adView, idx));
        adView.loadAd(adRequest);
    }

    /**
     * An IOException from the check is turned into false, so a signature that cannot be checked
     * counts as unverified.
     */
    public static boolean verifyPurchase(String signature, String message) {
        try {
            return Security.verifyPurchase(PLAY_KEY, signature, message);
        } catch (IOException e) {
            return false;
        }

    }

    private void loadFacebookBanner() {
        // Turns the banner height from pixels into dp to pick the ad size. For example, 180 px on
        // a density-2 screen is 90 dp, which is above 50, so the 90-high banner is used.
        int height = (int) (activity.getResources().getDimension(R.dimen.bottom_banner_height)
                / activity.getResources().getDisplayMetrics().density);
        adView = new AdView(activity, AppConfig.getAdBannerId(),
                height > 50 ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        // The view is added to bannerContainer before it loads, so startAds must already have set
        // the container.
        bannerContainer.addView(adView);
        adView.setAdListener(new BannerAdListener(this));

        adView.loadAd();
    }

    final void showBestAd() {
        // Nothing is loaded while the activity is closing or being recreated, so a late failure
        // callback cannot start another ad.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }
        // the network with the highest positive priority is shown, otherwise the substitute layout
        int idx;
        // Collections.max throws on an empty list. On a tie, indexOf picks the first slot, so [0,
        // 5, 5, 0] loads slot 1.
        Long prio = Collections.max(adPriorities);
        if (prio > 0) {
            idx = adPriorities.indexOf(prio);
            if (idx == 0) {
                loadBanner(R.id.ad_bottom_target, 0);
                return;
            }
            if (idx == 1) {
                loadBanner(R.id.ad_bottom_mediation, 1);
                return;
            }
            if (idx == 2) {
                loadBanner(R.id.ad_bottom_admob, 2);
                return;
            }
            if (idx == 3) {
                loadFacebookBanner();
                return;
            }
        }
        // This is reached when every priority is 0 or below, or when the top slot is beyond 3.
        showSubstituteLayout();
    }

    private void showSubstituteLayout() {
        final LinearLayout container = activity.findViewById(R.id.ad_bottom_substitute);
        container.findViewById(R.id.ad_bottom_share).setOnClickListener(v -> {
            try {
                FirebaseAnalytics.getInstance(CityBusApplication.getAppContext()).logEvent("share", (Bundle) null);
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType(activity.getString(R.string.share_intent_type));
                i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),
                        activity.getString(R.string.share_text_formatter), "ua.in.citybus.sumy"));
                activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share_title)));
            } catch (Exception ignore) {
            }
        });
        container.findViewById(R.id.ad_bottom_like).setOnClickListener(v -> {
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("ad_substitute_clicked", (Bundle) null);
            String appPackageName = v.getContext().getPackageName();
            try {
                // Opens the store app. When no app handles market URIs, it opens the web page for
                // the same package instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        });
        container.setVisibility(View.VISIBLE);
        // In this path the activity's ad-block flag comes from the detector, while a successful
        // Facebook load reports false.
        new AdBlockDetector(activity).detectAsync((detected, result) -> {
            activity.onAdBlockChanged(detected);
        });
    }

    /**
     * Builds a new billing client on each call and stores it in the field. The connection starts
     * only when the returned Maybe is subscribed, and BillingCallback gets the emitter to finish
     * it.
     */
    public Maybe<List<com.android.billingclient.api.Purchase>> queryPurchases() {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(activity);
        billingClientBuilder.setListener(this);
        billingClient = billingClientBuilder.build();

        return Maybe.create((MaybeOnSubscribe<List<com.android.billingclient.api.Purchase>>) emitter -> billingClient.startConnection(new BillingCallback(this, emitter)));
    }

    @Override
    public void onPurchasesUpdated(int i, List<com.android.billingclient.api.Purchase> list) {
    }

    /**
     * Nulling the field makes a second call do nothing, and the null checks in BannerAdListener
     * then leave the view alone.
     */
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public void startAds() {
        if (activity == null || activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }

        MobileAds.initialize(activity.getApplicationContext(), activity.getString(R.string.ad_app_id));
        adPriorities = AppConfig.getAdPriorities();
        bannerContainer  = activity.findViewById(R.id.ad_bottom_container);
        bannerContainer.setVisibility(View.VISIBLE);
        showBestAd();
    }
}
