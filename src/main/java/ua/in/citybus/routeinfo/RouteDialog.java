/*
 * Shows one route in a dialog with three tabbed pages and lets the user add the route to, or
 * remove it from, the favourite list. onCreateView reads the route id from the arguments, loads
 * the route and the current favourite ids, wires the buttons and the pager, and logs an analytics
 * event. onClick later uses the favourite flag and list cached there to save the toggled list.
 */
package ua.in.citybus.routeinfo;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

public class RouteDialog extends BaseDialogFragment implements View.OnClickListener {
    private long routeId;
    private boolean inFavorites;
    private ArrayList<Long> favoriteIds;

    /**
     * Sends the route id as a string item id with a "route_info" event; it is called from
     * onCreateView, so each rebuild of the view logs another event.
     */
    private void logRouteEvent(long routeId) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(routeId));
        FirebaseAnalytics.getInstance(getContext()).logEvent("route_info", params);
    }

    /* Interface View.OnClickListener */

    @Override
    public void onClick(View v) {
        // Only the neutral button changes favourites; the other visible button only dismisses.
        if (v.getId() == android.R.id.button3) {
            // The flag was computed when the view was built, so one tap toggles once; routeId is
            // boxed to Long here, so the element equal to it is removed, not an index.
            if (inFavorites) favoriteIds.remove(routeId);
            else favoriteIds.add(routeId);

            // The whole edited list is handed back to be stored.
            CityBusApplication.getInstance().setFavoriteRoutes(favoriteIds);
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        routeId = getArguments().getLong("route_id");
        Route route = CityBusApplication.getInstance().getDatabase().getRoute(routeId);
        favoriteIds = CityBusApplication.getInstance().getFavoriteRoutes();
        inFavorites = favoriteIds.contains(routeId);

        View rootView = inflater.inflate(R.layout.dialog_with_pager, container, false);
        rootView.findViewById(android.R.id.button1).setOnClickListener(this);
        rootView.findViewById(android.R.id.button2).setVisibility(View.GONE);

        Button btnAction = (Button) rootView.findViewById(android.R.id.button3);
        // The neutral button appears only when the caller sets "show_neutral_button" in the
        // arguments.
        btnAction.setVisibility(getArguments().getBoolean("show_neutral_button") ? View.VISIBLE : View.GONE);
        btnAction.setOnClickListener(this);
        btnAction.setText(inFavorites ? R.string.dialog_button_remove_from_selected : R.string.dialog_button_add_to_selected);

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.dialog_pager);
        pager.setAdapter(new RoutePagerAdapter(getChildFragmentManager(),  route));
        // With three pages, a limit of two keeps every page alive whichever one is shown.
        pager.setOffscreenPageLimit(2); // Pre-load tabs of ViewPager

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.dialog_tabs);
        tabLayout.setupWithViewPager(pager);

        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        logRouteEvent(routeId);

        return rootView;
    }
}
