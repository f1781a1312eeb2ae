/*
 * Sets a preference's summary from its newly chosen value, choosing how to render it by the
 * preference's type. Lists show the entry label for the value, multi-select lists show the
 * selected labels joined by commas, and switches show an on or off string. Any other type shows
 * the value as text. It always returns true, so every change is accepted.
 */
package ua.in.citybus.preferences;

import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.sumy.R;

final class SummaryUpdater implements Preference.OnPreferenceChangeListener {

    @Override
    @SuppressWarnings("unchecked")
    public boolean onPreferenceChange(Preference preference, Object value) {
        CharSequence summary;
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not one of the entry values, which leaves the summary
            // cleared.
            int prefIndex = listPreference.findIndexOfValue(value.toString());
            if (prefIndex >= 0) {
                summary = listPreference.getEntries()[prefIndex];
            } else {
                summary = null;
            }
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPreference = (MultiSelectListPreference) preference;
            CharSequence[] values = multiPreference.getEntryValues();
            CharSequence[] labels = multiPreference.getEntries();
            Set<String> selection = (Set<String>) value;
            List<String> selectedLabels = new ArrayList<String>();
            List<CharSequence> valueList = Arrays.asList(values);
            // Labels follow the selection set's iteration order, and selected values missing from
            // the entry values are skipped.
            for (String selVal : selection) {
                if (valueList.indexOf(selVal) >= 0) {
                    selectedLabels.add(labels[valueList.indexOf(selVal)].toString());
                }
            }
            summary = TextUtils.join(", ", selectedLabels);
        } else if (preference instanceof TextPreference) {
            summary = String.valueOf(value);
        } else if (preference instanceof SwitchPreference) {
            boolean isChecked = (Boolean) value;
            // This branch returns early because the summary is set from a string resource id
            // rather than from the shared summary variable.
            preference.setSummary(isChecked ? R.string.preferences_on : R.string.preferences_off);
            // Only the switch keyed "tutorial" also pushes its new state to AdBlockMonitor.
            if (TextUtils.equals(preference.getKey(), "tutorial")) {
                AdBlockMonitor.setTutorialEnabled(isChecked);
            }
            return true;
        } else {
            summary = value.toString();
        }
        preference.setSummary(summary);
        return true;
    }
}
