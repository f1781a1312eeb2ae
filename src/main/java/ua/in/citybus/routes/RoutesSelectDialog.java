/*
 * Dialog where the user picks the routes to follow, with one tabbed page per vehicle type. It
 * creates the RoutesViewModel that the child RoutesFragment2 pages share, and wires the pager, the
 * tabs and the page listener. It also shows a warning when too many routes are picked. The first
 * button saves the selection to the application, and the second button just closes the dialog. The
 * third button toggles the current page's routes on a tap and selects every route in the database
 * on a long press. Closing the dialog asks MainActivity to check for a database update.
 */
package ua.in.citybus.routes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

public class RoutesSelectDialog extends BaseDialogFragment
        implements View.OnClickListener, View.OnLongClickListener {
    RoutesViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this dialog, which is the parent fragment that each page passes to
        // ViewModelProviders.
        viewModel = ViewModelProviders.of(this).get(RoutesViewModel.class);

        View v = inflater.inflate(R.layout.dialog_routes_select, container, false);

        v.findViewById(android.R.id.button1).setOnClickListener(this);
        v.findViewById(android.R.id.button2).setOnClickListener(this);

        Button button = (Button)v.findViewById(android.R.id.button3);
        button.setText(R.string.routes_all);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        button.setOnLongClickListener(this);

        ViewPager pager = (ViewPager)v.findViewById(R.id.dialog_pager);
        VehicleTypePagerAdapter adapter = new VehicleTypePagerAdapter(
                getChildFragmentManager(), viewModel.vehicleTypes);
        pager.setAdapter(adapter);
        // The saved page index can exceed the number of types. For example, a stored 3 with two
        // types falls back to page 0.
        int page = viewModel.selectedVehicleType < adapter.getCount() ?
                viewModel.selectedVehicleType : 0;
        pager.setCurrentItem(page);
        pager.addOnPageChangeListener(new VehiclePageListener(this));

        final TextView warningView = (TextView) v.findViewById(R.id.text);
        warningView.setText(
                String.format(getString(R.string.routes_max_count_warning),
                        5));
        // The warning shows only when more than 5 routes are selected and
        // AppConfig.isNetworkStrategyOne() is true. It is re-evaluated on every selection change.
        viewModel.selectedIds.observe(getViewLifecycleOwner(), ids -> {
            boolean visible = ids.size() > 5 &&
                    AppConfig.isNetworkStrategyOne();
            warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
        });

        ((TabLayout)v.findViewById(R.id.dialog_tabs)).setupWithViewPager(pager);

        // Removes the dialog's title bar so the tabs sit at the top.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1: {
                // Hands the current selection to the application. The switch then falls through to
                // dismiss.
                CityBusApplication.getInstance().setSelectedRouteIds(viewModel.selectedIds.getValue());
                break;
            }
            case android.R.id.button3: {
                // Check or uncheck all and then update.
                ArrayList<Long> ids = viewModel.selectedIds.getValue();
                if (ids.size() > 0) {
                    ids.clear();
                } else {
                    // selectedVehicleType is a page index, so getSelectedVehicleType maps it to
                    // the type value that getRoutes is keyed by.
                    List<Route> routes = viewModel.getRoutes(viewModel.getSelectedVehicleType());
                    ids.clear();
                    if (routes != null) {
                        for (int i = 0; i < routes.size(); i++) {
                            ids.add(routes.get(i).getId());
                        }
                    }
                }
                viewModel.selectedIds.setValue(ids);
                // Returns here so the toggle leaves the dialog open. The first and second buttons
                // reach dismiss below.
                return;
            }
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getActivity can be null once the fragment is detached, so the call is skipped in that
        // case.
        final MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.checkDatabaseUpdate();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press selects every route that getRoutes returns from the database, across all
        // vehicle types, replacing the current selection.
        List<Route> routes = CityBusApplication.getInstance().getDatabase().getRoutes((List)null, (Set)null);
        ArrayList<Long> ids = new ArrayList<>(routes.size());
        for (Route route: routes) {
            ids.add(route.getId());
        }
        viewModel.selectedIds.setValue(ids);
        return true;
    }
}
