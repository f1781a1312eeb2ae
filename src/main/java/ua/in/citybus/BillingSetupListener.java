/*
 * Bridges the billing client's connection callbacks to the subscriptions screen. A setup result of
 * OK asks the activity to load its products, and a disconnect does nothing.
 */
package ua.in.citybus;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

class BillingSetupListener implements BillingClientStateListener
{
	final SubscriptionsActivity activity;

	BillingSetupListener(SubscriptionsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onBillingServiceDisconnected()
	{

	}

	@Override
	public void onBillingSetupFinished(int responseCode)
	{
		if(responseCode == BillingClient.BillingResponse.OK)
			activity.loadProducts();
	}
}
