/*
 * Builds the stops page of the favourites dialog from the saved favourite stops. If there are none
 * it shows the warning container. Otherwise a FavStopsAdapter lists them with dividers and drag
 * reordering, and an inline listener handles taps. The remove icon deletes the stop from storage
 * and from the shared list. A tap on the row closes the parent dialog, looks up the stop and, on a
 * later message loop turn, replaces the main fragment container with a stop screen for it and adds
 * it to the back stack.
 */
package ua.in.citybus.d;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainPageFragment;
import ua.in.citybus.j.StopsSmartFragment;
import ua.in.citybus.j.StopsSmartFragment2;
import ua.in.citybus.util.SwipeCallback;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

public class FavStopsPageFragment extends Fragment {

    /**
     * Held as a field so the tap listener built in onCreateView reads and edits the same list the
     * adapter shows.
     */
    private List<FavStop> stops;

    /**
     * Hides the list and shows the warning; called when there are no stops at start and after the
     * last one is deleted.
     */
    public void showEmptyState(View listContainer, View warningContainer) {
        listContainer.setVisibility(View.GONE);
        warningContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        stops = CityBusApplication.getInstance().getDataManager().getFavStops();
        final View v = inflater.inflate(R.layout.dialog_fav_page, container, false);

        TextView warning = v.findViewById(R.id.fav_warning);
        warning.setText(R.string.fav_stops_warning);

        final View warningContainer = v.findViewById(R.id.fav_warning_container);
        final View listContainer = v.findViewById(R.id.fav_list_container);

        final RecyclerView routesView = v.findViewById(R.id.fav_list);
        if (stops.size() > 0) {
            final FavStopsAdapter adapter = new FavStopsAdapter(stops, (View view, int pos) -> {
                if (view.getId() == R.id.remove) {
                    // The stop is read and deleted from storage before it is removed from the
                    // list, since removal shifts all later positions.
                    FavStop data = stops.get(pos);
                    CityBusApplication.getInstance().getDataManager().deleteFavStop(data);
                    FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_delete", null);
                    stops.remove(pos);

                    // After the last stop is removed, the empty state replaces the list instead of
                    // an item-removed notification.
                    if (stops.size() == 0) {
                        showEmptyState(listContainer, warningContainer);
                    } else {
                        routesView.getAdapter().notifyItemRemoved(pos);
                    }
                } else {
                    FavStop data = stops.get(pos);
                    FavouritesDialogFragment parent = (FavouritesDialogFragment) getParentFragment();
                    // If either the stop or the parent dialog is missing, the tap does nothing and
                    // the dialog stays open.
                    if (data == null || parent == null) {
                        return;
                    }

                    parent.dismissAllowingStateLoss(); // close it first
                    FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("stops_apply", null);

                    // look up the stop itself to pick the matching fragment
                    Stop stop = CityBusApplication.getInstance().getDataManager().getStop(data.getStopId());
                    // A stop id without a matching Stop leaves nothing to open; the dialog has
                    // already been dismissed by then.
                    if (stop == null) {
                        return;
                    }

                    Bundle args = new Bundle();
                    // The chosen stop fragment receives the stop id under the key args_stops_id.
                    args.putLong("args_stops_id", data.getStopId());

                    final String smartTag;
                    final MainPageFragment smart;
                    // Hidden stops open StopsSmartFragment2 and all others open
                    // StopsSmartFragment, each with its own tag used for both the transaction and
                    // the back stack entry.
                    if (stop.isHidden()) {
                        smart = new StopsSmartFragment2();
                        smartTag = "stops_smart_native_fragment";
                    } else {
                        smart = new StopsSmartFragment();
                        smartTag = "stops_smart_fragment";
                    }

                    smart.setArguments(args);
                    // The fragment manager that holds the dialog is captured now, because the
                    // posted task runs after the dialog has been dismissed.
                    final FragmentManager fragmentManager = parent.getFragmentManager();

                    // The transaction is posted to run after the current click and the dismissal
                    // have finished. Before committing, it checks that the manager still exists
                    // and has not saved its state, since a commit after the state is saved would
                    // throw.
                    new Handler().post(() -> {
                        if (fragmentManager == null || fragmentManager.isStateSaved()) {
                            return;
                        }

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.fragment_container, smart, smartTag);
                        // Adding the transaction to the back stack lets the back button return to
                        // the screen that was shown before the stop fragment.
                        transaction.addToBackStack(smartTag);
                        transaction.commit();
                    });
                }
            });

            routesView.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));

            // The helper is attached first and then handed to the adapter, which needs it when a
            // reorder handle is pressed.
            ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(adapter, false, true));
            helper.attachToRecyclerView(routesView);
            adapter.setItemTouchHelper(helper);

            routesView.setAdapter(adapter);
        } else {
            showEmptyState(listContainer, warningContainer);
        }

        return v;
    }

}
