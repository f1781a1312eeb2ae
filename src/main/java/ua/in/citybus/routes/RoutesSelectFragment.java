/*
 * Lists the routes of one vehicle type, read from the "routes_type" argument, with checkboxes
 * bound to the shared selection in the parent's RoutesViewModel. It must be a child of
 * RoutesFragment, because onCreate looks the view model up through getParentFragment. Ticking a
 * checkbox edits selectedIds, and any other click on a row opens RouteDialog. Observers on
 * selectedIds and counts redraw rows when the selection or vehicle counts change. An empty list
 * shows a panel that opens the app's system settings.
 */
package ua.in.citybus.routes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.model.Route;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Utils;

/**
 * Selection of routes for some specific vehicle type.
 */
public class RoutesSelectFragment extends Fragment {

    /**
     * The same instance RoutesFragment uses, so changes made here reach the parent's warning and
     * buttons.
     */
    private RoutesViewModel viewModel;
    /**
     * Starts empty, so a fragment without arguments shows the empty panel.
     */
    private List<Route> routes = new ArrayList<>(0);

    /**
     * The type goes into the arguments, which the framework keeps when it recreates the fragment.
     */
    public static RoutesSelectFragment newInstance(int vehicleType) {
        RoutesSelectFragment fragment = new RoutesSelectFragment();

        Bundle args = new Bundle();
        args.putInt("routes_type", vehicleType);
        fragment.setArguments(args);

        return fragment;
    }

    private void showRouteInfo(View view, int position) {
        // The dialog is shown through the parent's fragment manager; nothing happens without a
        // parent or once state is saved.
        Fragment parentFragment = getParentFragment();

        if (parentFragment == null) {
            return;
        }

        // Base arguments come from the clicked view; the route is picked by its position in
        // routes.
        Bundle args = BaseDialogFragment.createArgs(view);
        args.putLong("route_id",
                routes.get(position).getId());
        args.putBoolean("show_neutral_button", true);

        RouteDialog dialog = new RouteDialog();
        dialog.setArguments(args);
        FragmentManager fragmentManager = parentFragment.getFragmentManager();
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            dialog.show(fragmentManager, "routes_info_dialog");
        }
    }

    // Update routes in main fragment.
    public void setRouteChecked(long routeId, boolean value) {
        // Changes the shared list in place and sets it again so every observer fires. Unchecking
        // removes the first entry equal to the id, matched by value.
        ArrayList<Long> selectedIds =
                viewModel.selectedIds.getValue();

        if (value) {
            selectedIds.add(routeId);
        } else {
            selectedIds.remove(Long.valueOf(routeId));
        }

        viewModel.selectedIds.setValue(selectedIds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelProviders
                .of(getParentFragment())
                .get(RoutesViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            int type = args.getInt("routes_type");
            // The routes for this type come from the view model; the result may be null, which
            // onCreateView handles.
            routes = viewModel.getRoutes(type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_routes_select, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        // A null or empty list swaps the list for the empty panel. Clicking the panel opens this
        // app's details screen, or the general app list when that screen cannot be opened.
        if (routes == null || routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            View emptyView = rootView.findViewById(R.id.routes_empty);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setOnClickListener(v -> {
                try {
                    String packageName = CityBusApplication.getInstance().getPackageName();
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                }
            });
            return rootView;
        }

        // The adapter gets the shared id list. Its callback passes the clicked view and row
        // position: the checkbox id edits the selection, and anything else opens the route dialog.
        RouteListAdapter adapter = new RouteListAdapter(routes,
                viewModel.selectedIds.getValue(),
                (click, order) -> {
                    switch (click.getId()) {
                        case R.id.routes_check:
                            setRouteChecked(routes.get(order).getId(),
                                    ((CheckBox) click).isChecked());
                            break;
                        default:
                            showRouteInfo(click, order);
                            break;
                    }
                });
        recyclerView.setAdapter(adapter);
        // Any change to the selection redraws every row with the new ids.
        viewModel.selectedIds.observe(getViewLifecycleOwner(), (ids) -> {
            adapter.setSelectedIds(ids);
            adapter.notifyDataSetChanged();
        });
        // Null counts are ignored; otherwise only rows whose route count is above 0 are redrawn.
        viewModel.counts.observe(getViewLifecycleOwner(), (counts) -> {
            if (counts == null) {
                return;
            }
            for (int i = 0; i < routes.size(); i++) {
                if (routes.get(i).getCount() > 0) {
                    adapter.notifyItemChanged(i);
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

        Context context = inflater.getContext();
        // At 590 dp or wider the list uses a two-column grid; narrower screens get a single
        // column.
        if (Utils.getScreenWidthDp() >= 590) {
            // Two columns on wide screens, with dividers between the columns as well.
            GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.addItemDecoration(new DividerItemDecoration(context,
                    LinearLayoutManager.HORIZONTAL));
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }

        // Both layouts get dividers between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(context,
                LinearLayoutManager.VERTICAL));

        return rootView;
    }
}
