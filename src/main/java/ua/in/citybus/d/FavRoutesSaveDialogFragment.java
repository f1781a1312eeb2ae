/*
 * Shows the routes currently selected in the application and lets the user save them as a named
 * favourite set. The selected ids and their Route objects are read once, when the fragment object
 * is created. The positive button builds a FavRoute from the entered name, those ids and the route
 * names grouped by type, inserts it through the data manager and logs an analytics event. Every
 * button press ends by dismissing the dialog.
 */
package ua.in.citybus.d;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.collection.ArrayMap;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

// use helper dialog to display confirmation of current selection
// allows to save fav, which then will be added into favourites list
// uses name as an input
//
// after confirm, save fav to the db
public class FavRoutesSaveDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Field initializers run when the fragment object is constructed, so both lists reflect the
     * selection at that moment rather than when the view is built.
     */
    private ArrayList<Long> favIds = CityBusApplication.getInstance().getSelectedRouteIds();
    private List<Route> routes = CityBusApplication.getInstance().getDataManager().getRoutes(favIds, null, true);

    /**
     * Only logs the favourites_save analytics event, with the ids joined by commas and the entered
     * name as parameters; storing the set happens in onClick.
     */
    private void saveFavourite(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, TextUtils.join(",", favIds));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent("favourites_save", bundle);
    }

    @Override
    public void onClick(View v) {
        // Only button1 stores the set; button2 skips straight to dismiss.
        if (v.getId() == android.R.id.button1) {
            EditText input = getDialog().findViewById(R.id.name);
            String name = input.getText().toString();

            // The same ids list instance read at construction is handed to the new FavRoute, along
            // with the route names grouped by type.
            ArrayMap<Integer, List<String>> removeRoutesOrder = FavRoute.groupRouteNamesByType(routes);
            FavRoute newRoute = new FavRoute(name, favIds, removeRoutesOrder);
            CityBusApplication.getInstance().getDataManager().insertFavRoute(newRoute);

            saveFavourite(name);
        }

        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fav_routes_save, container, false);
        v.findViewById(android.R.id.button1).setOnClickListener(this);
        v.findViewById(android.R.id.button2).setOnClickListener(this);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.routes_list);
        list.setAdapter(new RoutesAdapter(routes));

        // Asks the dialog window to drop its title bar so only the inflated layout is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

}
