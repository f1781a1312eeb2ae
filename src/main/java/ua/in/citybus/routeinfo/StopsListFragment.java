/*
 * Shows the route's stops as a list and, when a visible stop is tapped, closes the route dialog
 * and opens a stop page for that stop in the main fragment container. The route comes from the id
 * in the arguments. The tap handler logs an analytics event, picks one of two page fragments,
 * passes the stop id, dismisses the dialog and posts the page replacement to run afterwards.
 */
package ua.in.citybus.routeinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.model.Route;
import ua.in.citybus.j.StopsSmartFragment;
import ua.in.citybus.j.StopsSmartFragment2;
import ua.in.citybus.sumy.R;

public class StopsListFragment extends Fragment {
    public Route route;

    public static StopsListFragment newInstance(long routeId) {
        StopsListFragment fragment = new StopsListFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance().getRoutes().get(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.dialog_routes_info_recycler, container, false);

        Context context = view.getContext();
        view.setLayoutManager(new LinearLayoutManager(context));
        view.setAdapter(new StopsAdapter(route, (sourceView, position, stop) -> {
            // The parent is the RouteDialog that hosts the pager; if there is none, the tap is
            // ignored.
            final RouteDialog dialog = (RouteDialog) getParentFragment();
            if (dialog == null) return;

            // Raise analytics event
            FirebaseAnalytics.getInstance(getContext()).logEvent("stops_apply", null);

            MainPageFragment pageFragment;
            String tag;

            // Initialize fragment that matches stop data type
            if (stop.isHidden()) {
                pageFragment = new StopsSmartFragment2();
                tag = "stops_smart_native_fragment";
            } else {
                pageFragment = new StopsSmartFragment();
                tag = "stops_smart_fragment";
            }

            // Pass selected stop
            Bundle args = new Bundle();
            args.putLong("args_stops_id", stop.getId()); // Currently selected stop
            pageFragment.setArguments(args);

            // Perform actual replacement on UI thread and discard dialog
            final FragmentManager dataManager = dialog.getFragmentManager();
            // Allowing state loss lets the dismissal go through even when state has already been
            // saved.
            dialog.dismissAllowingStateLoss();

            final MainPageFragment finalPage = pageFragment;
            final String finalTag = tag;
            // Posting defers the replacement until the current click handling has finished, on the
            // thread that created the Handler.
            new Handler().post(() -> {
                // Committing after state is saved would throw, so the replacement is skipped in
                // that case.
                if (dataManager == null || dataManager.isStateSaved()) return;

                FragmentTransaction transaction = dataManager.beginTransaction();
                transaction.replace(R.id.fragment_container, finalPage, finalTag);
                // The back stack entry lets Back undo this replacement.
                transaction.addToBackStack(finalTag);
                transaction.commit();
            });
        }));

        return view;
    }
}
