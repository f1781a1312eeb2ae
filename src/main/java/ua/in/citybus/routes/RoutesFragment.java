/*
 * Shows a tabbed pager with one RoutesSelectFragment per vehicle type, plus a row of menu buttons.
 * All tabs share this fragment's RoutesViewModel, whose selectedIds list is the working selection.
 * The buttons toggle a select-all for the current tab, commit the selection to the application and
 * leave, or switch the main activity to another page. A long press on the first button selects
 * every cached route. RoutesPageChangeListener writes the current tab into the view model, so the
 * tab is restored when the view is rebuilt.
 */
package ua.in.citybus.routes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.AppConfig;

/**
 * Fragment with all available routes.
 */
public class RoutesFragment extends MainPageFragment
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Package-private so RoutesPageChangeListener can write selectedVehicleType into it.
     */
    RoutesViewModel viewModel;

    private LinearLayout menuLayout;

    /**
     * Returns when detached. Otherwise the menu goes to the host's AdBlockMonitor, but only while
     * that monitor is enabled; the cast requires the host to be MainActivity.
     */
    private void updateMenu() {
        if (getActivity() == null) {
            return;
        }

        AdBlockMonitor adBlockMonitor = ((MainActivity) getActivity())
                .getAdBlockMonitor();
        if (adBlockMonitor.isEnabled()) {
            adBlockMonitor.applyTo((View) menuLayout);
        }
    }

    @Override
    public int getPageId() {
        return 2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.routes_select_all:
                // Toggles the selection. If any id is selected, on any tab, everything is cleared;
                // if none is, every route of the current vehicle type is selected. So two selected
                // ids become none, and none becomes the whole current tab. The same list is
                // changed in place and then set again so that observers fire.
                ArrayList<Long> selectedIds = viewModel.selectedIds.getValue();
                if (selectedIds.size() > 0) {
                    selectedIds.clear();
                } else {
                    List<Route> routes = viewModel.getRoutes(viewModel.getSelectedVehicleType());
                    selectedIds.clear();
                    for (int i = 0; i < routes.size(); i++) {
                        selectedIds.add((long)routes.get(i).getId());
                    }
                }
                viewModel.selectedIds.setValue(selectedIds);
                break;
            case R.id.routes_set:
                // Commits the selection to the application, then pops this page. The pop is
                // skipped once state is saved, because the fragment manager refuses back-stack
                // changes after onSaveInstanceState.
                CityBusApplication.getInstance()
                        .setSelectedRoutes(viewModel.selectedIds.getValue());
                {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                        fragmentManager.popBackStack();
                    }
                }
                break;
            case R.id.routes_search:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showPage(3);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment; the child tab fragments fetch it through getParentFragment and
        // so share the same instance.
        viewModel = ViewModelProviders.of(this).get(RoutesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppConfig.logScreenEvent(getContext(), "routes");
        View rootView = inflater.inflate(R.layout.fragment_routes, container, false);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        RoutesPagerAdapter adapter = new RoutesPagerAdapter(getChildFragmentManager(),
                viewModel.vehicleTypes);
        viewPager.setAdapter(adapter);

        // Restores the saved tab, falling back to 0 when the saved index is not below the
        // adapter's count.
        viewPager.setCurrentItem(
                viewModel.selectedVehicleType < adapter.getCount()
                        ? viewModel.selectedVehicleType : 0);
        viewPager.addOnPageChangeListener(new RoutesPageChangeListener(this));

        TextView warningTextView = (TextView) rootView.findViewById(R.id.text);
        // The same 5 is shown in the text and used as the threshold: with 6 selected ids the
        // warning appears, but only when AppConfig.isNetworkStrategyOne() is true.
        warningTextView.setText(String.format(getString(R.string.routes_max_count_warning),
                5));
        viewModel.selectedIds.observe(getViewLifecycleOwner(),
                routeIds -> warningTextView.setVisibility(
                        (routeIds.size() > 5
                                && AppConfig.isNetworkStrategyOne())
                                ? View.VISIBLE
                                : View.GONE));

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Routes buttons.
        menuLayout = (LinearLayout) rootView.findViewById(R.id.routes_menu);
        // Every menu child gets the click listener and onClick dispatches by view id; only the
        // first child also gets the long-click listener.
        for (int i = 0; i < menuLayout.getChildCount(); i++) {
            menuLayout.getChildAt(i).setOnClickListener(this);
        }
        menuLayout.getChildAt(0).setOnLongClickListener(this);

        updateMenu();

        return rootView;
    }

    /**
     * Selects all stored routes.
     */
    @Override
    public boolean onLongClick(View v) {
        // Builds a new list from every route returned by the cache provider's getRoutes(null,
        // null) and replaces the selection with it. Returning true consumes the long press.
        List<Route> routes = CityBusApplication.getInstance().getCacheProvider()
                .getRoutes((List) null, (Set) null);

        ArrayList<Long> selectedIds =
                new ArrayList<>(routes.size());
        for (Route route : routes) {
            selectedIds.add(route.getId());
        }
        viewModel.selectedIds.setValue(selectedIds);

        return true;
    }

}
