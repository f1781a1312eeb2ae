/*
 * Fills a read-only summary of one route: name, description, working hours and interval, price,
 * and forward and backward lengths. onCreate looks the route up by the id in the arguments, and
 * onCreateView reads it. Sections whose data is zero are hidden together with the view that
 * follows them in the container.
 */
package ua.in.citybus.routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Utils;

public class RouteInfoDataFragment extends Fragment {
    private Route route;

    public static RouteInfoDataFragment newInstance(long routeId) {
        RouteInfoDataFragment fragment = new RouteInfoDataFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instances built by newInstance always carry the id; without arguments route stays null.
        Bundle args = getArguments();
        if (args != null) {
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance().getRoutes().get(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_routes_info_data, container, false);
        Locale locale = Locale.getDefault();
        ViewGroup infoContainer = (ViewGroup) view.findViewById(R.id.routes_info_container);
        double value;

        ((TextView) view.findViewById(R.id.routes_info_name)).setText(route.getName());
        ((TextView) view.findViewById(R.id.routes_info_description)).setText(Utils.fromHtml(route.getDescription()));

        // Both interval bounds at zero mean there is no schedule data, so the working-hours header
        // and the view right after it in the container are hidden; this relies on that sibling
        // order in the layout.
        if (route.getIntervalMin() == 0 && route.getIntervalMax() == 0) {
            View header = view.findViewById(R.id.routes_info_work);
            View sub = infoContainer.getChildAt(infoContainer.indexOfChild(header) + 1);

            header.setVisibility(View.GONE);
            sub.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.routes_info_work_start)).setText(route.getWorkStart().substring(0, 5));
            ((TextView) view.findViewById(R.id.routes_info_work_end)).setText(route.getWorkEnd().substring(0, 5));

            int valueMin = route.getIntervalMin();
            int valueMax = route.getIntervalMax();
            // Equal bounds pick the short format, which still receives both values; for example 10
            // and 10 use the short format, while 8 and 15 use the range format.
            int intervalResId = valueMin == valueMax ? R.string.route_info_interval_short : R.string.route_info_interval;
            ((TextView) view.findViewById(R.id.routes_info_interval)).setText(String.format(locale, getString(intervalResId), valueMin, valueMax));
        }

        TextView priceControl = ((TextView) view.findViewById(R.id.routes_info_price));
        // A price of exactly zero hides the price line and the view right after it in the
        // container.
        if (route.getPrice() == 0.0f) {
            View sub = infoContainer.getChildAt(infoContainer.indexOfChild(priceControl) + 1);

            priceControl.setVisibility(View.GONE);
            sub.setVisibility(View.GONE);
        } else {
            priceControl.setText(String.format(locale, getString(R.string.route_info_price), route.getPrice()));
        }

        // Lengths are scaled by 0.001 before formatting, so 12500 is shown as 12.5.
        value = route.getLengthForward();
        ((TextView) view.findViewById(R.id.routes_info_length_forward)).setText(String.format(locale,
                getString(R.string.route_info_length), value * 0.001));

        // A backward length of zero or less shows "-" instead of a number.
        value = route.getLengthBackward();
        ((TextView) view.findViewById(R.id.routes_info_length_backward)).setText(value > 0 ?
                String.format(locale, getString(R.string.route_info_length), value * 0.001) : "-");

        return view;
    }
}
