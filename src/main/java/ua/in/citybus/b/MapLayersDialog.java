/*
 * Lets the user pick the map type and switch the traffic layer for maps that observe the
 * activity's TrackingViewModel. The controls are first set from the view model's current values,
 * and only then get listeners. Each change is written to Prefs and then set on the view model, so
 * open maps follow at once and the choice survives a restart.
 */
package ua.in.citybus.b;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.GoogleMap;

import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingViewModel;
import ua.in.citybus.util.Prefs;

/**
 * Map type and traffic overlay for the maps that share the activity-scoped TrackingViewModel.
 * A choice applies at once and is saved to Prefs.
 */
public class MapLayersDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Paired by index with TYPES: radio TYPE_IDS[i] selects TYPES[i], so both arrays must keep the
     * same order and length.
     */
    private static final int[] TYPE_IDS = {R.id.map_layers_normal, R.id.map_layers_satellite,
            R.id.map_layers_terrain, R.id.map_layers_hybrid};
    private static final int[] TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID};

    @Override
    public void onClick(View view) {
        // Wired only to the close button.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_map_layers, container, false);
        TrackingViewModel viewModel = ViewModelProviders.of(requireActivity()).get(TrackingViewModel.class);
        view.findViewById(android.R.id.button1).setOnClickListener(this);

        RadioGroup types = view.findViewById(R.id.map_layers_types);
        for (int i = 0; i < TYPES.length; i++) {
            // Checked before the listener below is attached, so setting the initial state writes
            // nothing to Prefs.
            if (TYPES[i] == viewModel.mapType.getValue()) {
                types.check(TYPE_IDS[i]);
            }
        }
        types.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < TYPE_IDS.length; i++) {
                if (TYPE_IDS[i] == checkedId) {
                    Prefs.setMapType(TYPES[i]);
                    viewModel.mapType.setValue(TYPES[i]);
                }
            }
        });

        CheckBox traffic = view.findViewById(R.id.map_layers_traffic);
        // Same order as the radios: the initial value is set before the listener exists.
        traffic.setChecked(viewModel.trafficEnabled.getValue());
        traffic.setOnCheckedChangeListener((button, checked) -> {
            Prefs.setMapTrafficEnabled(checked);
            viewModel.trafficEnabled.setValue(checked);
        });
        return view;
    }
}
