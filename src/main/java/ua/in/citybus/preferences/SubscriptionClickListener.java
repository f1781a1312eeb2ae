/*
 * Opens SubscriptionsActivity when the preference is clicked, adding a "caller" extra of 2 and
 * launching it through the host. Returning true marks the click as handled, so no further handling
 * runs.
 */
package ua.in.citybus.preferences;

import android.content.Intent;
import android.preference.Preference;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.SubscriptionsActivity;

class SubscriptionClickListener implements Preference.OnPreferenceClickListener {

    final PrefsActivity.PrefsHost activity;

    SubscriptionClickListener(PrefsActivity.PrefsHost activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(CityBusApplication.getAppContext(), SubscriptionsActivity.class);
        i.putExtra("caller", 2);
        activity.startActivity(i);
        return true;
    }
}
