/*
 * Shows the routes for one vehicle type as a checkable list, as a page inside a parent fragment.
 * newInstance stores the type in the arguments. onCreate uses that type to fetch the route list
 * from the RoutesViewModel it shares with the parent. onCreateView either shows an empty-state
 * hint or builds a SelectRouteAdapter. Taps on the list change the shared selectedIds LiveData,
 * whose observer redraws every row. Updates to counts redraw the rows whose tracking icon may have
 * changed.
 */
package ua.in.citybus.routes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

public class RoutesFragment2 extends Fragment {
    /**
     * Bundle key under which newInstance stores the vehicle type and onCreate reads it back.
     */
    private static final String ROUTES_TYPE = "routes_type";

    private RoutesViewModel viewModel;
    private List<Route> routes = new ArrayList<>(0);

    public static RoutesFragment2 newInstance(int type) {
        RoutesFragment2 fragment = new RoutesFragment2();
        Bundle args = new Bundle();
        args.putInt(ROUTES_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edits the list held by the LiveData in place and then sets it again so that observers fire.
     * On removal, the long is boxed to Long, so remove(Object) runs and deletes the id by value,
     * not by index.
     */
    public void setRouteSelected(long id, boolean selected) {
        ArrayList<Long> selectedIds = viewModel.selectedIds.getValue();
        if (selected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
        viewModel.selectedIds.setValue(selectedIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to the parent fragment, so every page and the parent share one
        // selection and one set of counts.
        viewModel = ViewModelProviders.of(getParentFragment()).get(RoutesViewModel.class);

        Bundle arguments = getArguments();
        if (arguments != null) {
            int vehicleType = arguments.getInt(ROUTES_TYPE);
            // The result is null when the view model holds no routes for this type. onCreateView
            // treats null the same as an empty list.
            routes = viewModel.getRoutes(vehicleType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routes_select, container, false);

        // Without routes, show a hint that opens the app settings instead of the list.
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list);
        if (routes == null || routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            View emptyView = v.findViewById(R.id.routes_empty);
            emptyView.setVisibility(View.VISIBLE);
            // The tap opens this app's details screen in system settings. If no activity handles
            // that intent, it falls back to the general list of applications.
            emptyView.setOnClickListener(v1 -> {
                try {
                    String packageName = CityBusApplication.getInstance().getPackageName();
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                }
            });
            return v;
        }

        final SelectRouteAdapter adapter = new SelectRouteAdapter(routes,
                viewModel.selectedIds.getValue(), (v1, position) -> {
            // The new state is computed from the row's checkbox before anything changes. It is
            // then written to the view model and set on the checkbox directly, so the tap shows at
            // once.
            CheckBox checkBox = (CheckBox)v1.findViewById(R.id.routes_select_checkbox);
            final boolean checked = !checkBox.isChecked();

            setRouteSelected(routes.get(position).getId(), checked);

            checkBox.setChecked(checked);
        });
        recyclerView.setAdapter(adapter);

        // Every change to the selection swaps the adapter's list and rebinds all rows, including
        // changes from other pages or the dialog's buttons.
        viewModel.selectedIds.observe(getViewLifecycleOwner(), ids -> {
            adapter.setSelectedIds(ids);
            adapter.notifyDataSetChanged();
        });

        viewModel.counts.observe(getViewLifecycleOwner(), counts -> {
            if (counts != null) {
                // The view model has already written the new counts into these same Route objects.
                // Only rows now showing a positive count are redrawn.
                for (int i = 0; i < routes.size(); i++) {
                    if (routes.get(i).getCount() > 0) {
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        });
        // Rows whose vehicles are gone (a count of 0 in the reply) are redrawn too, so their icon goes back.
        viewModel.counts.observe(getViewLifecycleOwner(), counts -> {
            for (int i = 0; counts != null && i < routes.size(); i++) {
                if (routes.get(i).getCount() == 0 && counts.containsKey(routes.get(i).getId())) {
                    adapter.notifyItemChanged(i);
                }
            }
        });

        return v;
    }
}
