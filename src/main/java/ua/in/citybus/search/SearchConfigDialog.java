/*
 * Lets the user edit the search radius and the set of vehicle types, and writes both to Prefs only
 * when the OK button is pressed. onCreateView loads them into the seek bar and a working copy of
 * the type set, and list clicks toggle that copy. onClick saves it and passes the new radius to
 * the target fragment's LocationPickerViewModel, or drops it on any other button. On every
 * dismissal the target fragment, if set, gets its own onDismiss call.
 */
package ua.in.citybus.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProviders;

import androidx.fragment.app.Fragment;

import java.util.Set;
import java.util.HashSet;

import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.views.CustomSeekBar;

public class SearchConfigDialog extends BaseDialogFragment implements View.OnClickListener {

	private CustomSeekBar radiusSeekBar;
	/**
	 * Working copy of the chosen type values, not display names; VehicleTypeAdapter reads it to
	 * draw the check marks.
	 */
	Set<String> selectedTypes;

	@Override
	public void onClick(View view) {
		if (view.getId() == android.R.id.button1) {
			// The int cast truncates toward zero, so a normalized value of 2.9 is stored as 2.
			int newRadius = (int) radiusSeekBar.getNormalizedValue();
			Prefs.setSearchRadiusValue(newRadius);
			Prefs.setSearchVehicleTypes(selectedTypes);
			Fragment fr = getTargetFragment();
			// With no target fragment, the prefs are still saved, but the dialog returns before
			// reaching the view model, so it is closed here.
			if (fr == null) {
				dismiss();
				return;
			}
			ViewModelProviders.of(fr).get(LocationPickerViewModel.class).zoom.setValue(newRadius);
		}
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_search_config, container, false);
		Button btnOk = view.findViewById(android.R.id.button1);
		Button btnCancel = view.findViewById(android.R.id.button2);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		radiusSeekBar = view.findViewById(R.id.radius);
		radiusSeekBar.setValue(Prefs.getSearchRadiusValue());
		String[] names = getResources().getStringArray(R.array.search_vehicle_type_names);
		String[] values = getResources().getStringArray(R.array.search_vehicle_type_values);
		// Copied so that toggling rows leaves the set Prefs returned alone, and Cancel discards
		// the changes.
		selectedTypes = new HashSet<>(Prefs.getSearchVehicleTypes());
		ListView lvTypes = view.findViewById(R.id.search_vehicle_types);
		lvTypes.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvTypes.setAdapter(new VehicleTypeAdapter(this, names, values));
		lvTypes.setOnItemClickListener((parent, view1, position, id) -> {
			CheckedTextView text = view1.findViewById(android.R.id.text1);
			String key = values[position];
			boolean checked = selectedTypes.contains(key);
			if (checked) {
				selectedTypes.remove(key);
			} else {
				selectedTypes.add(key);
			}
			text.setChecked(!checked);
		});
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SearchFragment fr = (SearchFragment) getTargetFragment();
		if (fr != null) {
			fr.onDismiss(getDialog());
		}
		super.onDismiss(dialog);
	}
}
