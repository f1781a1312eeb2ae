/*
 * Lists the configured subscription products and runs purchases through the billing client.
 * onCreate builds the client and starts its connection, and BillingSetupListener calls
 * loadProducts once setup succeeds. loadProducts fills the list with product details and current
 * purchases. Purchase results come back to onPurchasesUpdated, which refreshes owned subscriptions
 * and sets a flag that survives recreation. Back navigation uses that flag to restart
 * MainActivity.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.adapters.SubscriptionsAdapter;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.LocaleHelper;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;

public class SubscriptionsActivity extends AppCompatActivity implements PurchasesUpdatedListener
{
	private boolean purchaseUpdated = false;
	private RecyclerView recyclerView;
	private BillingClient billingClient;
	private ProgressBar progressBar;
	private View container;

	/**
	 * Runs after a successful connection, so the views found in onCreate are already set. If the
	 * details query fails, nothing changes and the progress bar keeps showing.
	 */
	final void loadProducts()
	{
		List<String> skuList = Arrays.asList(AppConfig.getSubscriptionIds());

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList);
		params.setType(BillingClient.SkuType.SUBS);

		billingClient.querySkuDetailsAsync(params.build(), (responseCode, skuDetailsList) -> {

			if(responseCode == BillingClient.BillingResponse.OK)
			{
				List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();

				SubscriptionsAdapter adapter = new SubscriptionsAdapter(skuDetailsList, purchases,
					(view, position) -> {

						// A row's position indexes the same details list given to the adapter. The
						// purchase flow starts only when the device supports subscriptions;
						// otherwise the tap does nothing.
						if(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK)
						{
							BillingFlowParams.Builder params1 = BillingFlowParams.newBuilder();
							params1.setSkuDetails(skuDetailsList.get(position));
							BillingFlowParams purchaseParams = params1.build();
							billingClient.launchBillingFlow(this, purchaseParams);
						}
					});

				progressBar.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				recyclerView.setAdapter(adapter);
				recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
			}
		});
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
	{
		// On OK, purchases are read again from the client instead of taken from the callback, so
		// the adapter gets the full owned list. Any other code, cancel included, is logged with
		// its value.
		if(responseCode == BillingClient.BillingResponse.OK)
		{
			purchaseUpdated = true;
			List<Purchase> subsList = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
			((SubscriptionsAdapter) recyclerView.getAdapter()).setPurchases(subsList);
		}
		else
		{
			Bundle extras = new Bundle();
			extras.putInt("value", responseCode);
			FirebaseAnalytics.getInstance(this).logEvent("in_app_purchase_cancel", extras);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		String language = Prefs.getAppLanguage();
		// Unlike MainActivity, "default" still wraps the context, using the device's current
		// locale.
		Context wrappedContext = LocaleHelper.applyLocale(newBase, language.equals("default")
			? Locale.getDefault() : new Locale(language));
		super.attachBaseContext(wrappedContext);
	}

	@Override
	public void onBackPressed()
	{
		Bundle extras = getIntent().getExtras();

		// Only when opened from the drawer (caller 1) and after a purchase does back launch
		// MainActivity with CLEAR_TOP. The main screen is then rebuilt and queries purchases
		// again. In every other case back behaves normally.
		if(purchaseUpdated && (extras != null && extras.getInt("caller") == 1))
		{
			Intent upIntent = new Intent(getApplicationContext(), MainActivity.class);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(upIntent);
		}
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscriptions);

		// Restored so a recreation after a purchase still leads back to the main screen.
		purchaseUpdated = savedInstanceState != null && savedInstanceState.getBoolean("purchase_updated", false);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = findViewById(R.id.list);
		progressBar = findViewById(R.id.progressbar);
		container = findViewById(R.id.container);

		AppConfig.logScreenEvent(this, "subscriptions");

		BillingClient.Builder builder = BillingClient.newBuilder(this);
		builder.setListener(this);
		billingClient = builder.build();
		// loadProducts uses this client, so it must be assigned before the connection starts.
		billingClient.startConnection(new BillingSetupListener(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("purchase_updated", purchaseUpdated);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// The toolbar's up arrow follows the same path as the back key.
		onBackPressed();
		return true;
	}
}
