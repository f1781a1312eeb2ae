/*
 * Shows journeys in a RecyclerView, using one row layout for journeys of two legs and another for
 * every other leg count. getItemViewType returns the leg count, onCreateViewHolder inflates the
 * matching layout and wires its badges, info area and check box to one click handler, and
 * onBindViewHolder fills that holder with route names, colours, prices, stop names and distances.
 * Clicks report the row's current adapter position and the journey at that position in the list
 * held at click time, so after setItems later clicks report entries from the new list.
 */
package ua.in.citybus.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Journey;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Utils;

class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Receives clicks on a row's badges, info area and check box; view is the child that was
	 * clicked, so a caller can tell a check box click from the others.
	 */
	public interface OnItemClickListener {

		void onItemClick(View view, int position, Journey item);
	}

	/**
	 * Held by reference, not copied, and replaced whole by setItems; it must not be null, since
	 * getItemCount calls size on it.
	 */
	private List<Journey> items;
	private final OnItemClickListener listener;

	/**
	 *
	 * @param items Journeys list
	 * @param listener Journey list item click listener
	 */
	SearchResultsAdapter(List<Journey> items, OnItemClickListener listener) {
		this.items = items;
		this.listener = listener;
	}

	/**
	 * Update Journey list
	 * @param items New Journey list
	 */
	public void setItems(List<Journey> items) {
		// notifyDataSetChanged rebinds every visible row without working out which items changed
		// between the old and new lists.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The leg count doubles as the view type: 2 selects the transfer layout, and any other
		// value, including 1 or 0, selects the direct layout. onCreateViewHolder and
		// onBindViewHolder repeat the same test, so the holder cast always matches.
		return items.get(position).getLegCount();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Journey journey = items.get(position);
		// Format strings are read from the row's context on each bind and filled with
		// Locale.getDefault(), so decimal separators follow the device locale.
		String priceStringFormat = holder.itemView.getContext()
			.getString(R.string.search_price);
		String distanceStringFormatMeters = holder.itemView.getContext()
			.getString(R.string.search_distance_m);
		String distanceStringFormatKilometers = holder.itemView.getContext()
			.getString(R.string.search_distance_km);
		Route routeA = journey.getFirstRoute();
		Route routeB = journey.getSecondRoute();
		if (getItemViewType(position) != 2) {
			DirectViewHolder viewHolder = (DirectViewHolder) holder;
			// The badge colour comes from a colour resource named markerColor followed by the
			// route type, e.g. type 3 looks up markerColor3; Locale.US keeps the digits ASCII
			// whatever the device locale.
			int resId = Utils.getAppResourceId(
				String.format(Locale.US, "markerColor%d", routeA.getType()), "color");
			// Alpha 192 of 255 makes the badge about 75% opaque.
			int backgroundColor = ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getContext(), resId), 192);
			viewHolder.badge.setBackgroundColor(backgroundColor);
			viewHolder.routeName.setText(routeA.getName());
			// A price of zero or less hides the label instead of showing a zero amount; the text
			// is set either way.
			viewHolder.routePrice.setVisibility(routeA.getPrice() > 0 ? View.VISIBLE : View.GONE);
			viewHolder.routePrice.setText(
				String.format(Locale.getDefault(), priceStringFormat, routeA.getPrice()));
			viewHolder.routeTypeName.setText(routeA.getVehicleTypeNameRes());
			viewHolder.routeType.setImageResource(routeA.getVehicleIconRes());
			viewHolder.stopAStartName.setText(journey.getFirstBoard().getName());
			viewHolder.stopBFinishName.setText(journey.getFirstAlight().getName());
			viewHolder.walkDistanceA.setText(String.format(Locale.getDefault(),
				distanceStringFormatMeters, journey.getFirstBoard().getDistance()));
			viewHolder.walkDistanceB.setText(String.format(Locale.getDefault(),
				distanceStringFormatMeters, journey.getFirstAlight().getDistance()));
			// Ride length is divided by 1000.0 for the kilometre string, e.g. 2350 becomes 2.35
			// before formatting, while the walk distances go into the metre string unscaled.
			viewHolder.rideDistance.setText(String.format(Locale.getDefault(),
				distanceStringFormatKilometers, journey.getFirstLength() / 1000.0));
			// The check box is set from the journey's flag on every bind, so a recycled row never
			// keeps the previous journey's state.
			viewHolder.checkBox.setChecked(journey.isFlagged());
		} else {
			TransferViewHolder viewHolder = (TransferViewHolder) holder;
			int resIdA = Utils.getAppResourceId(
				String.format(Locale.US, "markerColor%d", routeA.getType()), "color");
			int backgroundColorA = ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getContext(), resIdA), 192);
			int resIdB = Utils.getAppResourceId(
				String.format(Locale.US, "markerColor%d", routeB.getType()), "color");
			int backgroundColorB = ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getContext(), resIdB), 192);
			viewHolder.badgeA.setBackgroundColor(backgroundColorA);
			viewHolder.badgeB.setBackgroundColor(backgroundColorB);
			viewHolder.routeNameA.setText(routeA.getName());
			viewHolder.routeNameB.setText(routeB.getName());
			viewHolder.routePriceA.setVisibility(routeA.getPrice() > 0 ? View.VISIBLE : View.GONE);
			viewHolder.routePriceB.setVisibility(routeB.getPrice() > 0 ? View.VISIBLE : View.GONE);
			viewHolder.routePriceA.setText(
				String.format(Locale.getDefault(), priceStringFormat, routeA.getPrice()));
			viewHolder.routePriceB.setText(
				String.format(Locale.getDefault(), priceStringFormat, routeB.getPrice()));
			viewHolder.routeTypeNameA.setText(routeA.getVehicleTypeNameRes());
			viewHolder.routeTypeNameB.setText(routeB.getVehicleTypeNameRes());
			viewHolder.routeTypeA.setImageResource(routeA.getVehicleIconRes());
			viewHolder.routeTypeB.setImageResource(routeB.getVehicleIconRes());
			viewHolder.stopAStartName.setText(journey.getFirstBoard().getName());
			viewHolder.stopAFinishName.setText(journey.getFirstAlight().getName());
			// When the first leg ends at the same stop id the second leg starts from, there is no
			// walk between them, so the second boarding stop name and the walk row are hidden.
			// Otherwise both show, and the walk length comes from getDistanceTo between the two
			// stops.
			boolean transfer = journey.getFirstAlight().getStopId() == journey.getSecondBoard().getStopId();
			viewHolder.stopBStartName.setVisibility(transfer ? View.GONE : View.VISIBLE);
			viewHolder.walkAbLayout.setVisibility(transfer ? View.GONE : View.VISIBLE);
			viewHolder.stopBStartName.setText(journey.getSecondBoard().getName());
			viewHolder.stopBFinishName.setText(journey.getSecondAlight().getName());
			viewHolder.walkDistanceA.setText(String.format(Locale.getDefault(),
				distanceStringFormatMeters, journey.getFirstBoard().getDistance()));
			// In a transfer row the final walk is measured from the second leg's alighting stop,
			// not the first's as in a direct row.
			viewHolder.walkDistanceB.setText(String.format(Locale.getDefault(),
				distanceStringFormatMeters, journey.getSecondAlight().getDistance()));
			viewHolder.walkDistanceAB.setText(String.format(Locale.getDefault(),
				distanceStringFormatMeters, journey.getFirstAlight().getDistanceTo(journey.getSecondBoard())));
			viewHolder.rideDistanceA.setText(String.format(Locale.getDefault(),
				distanceStringFormatKilometers, journey.getFirstLength() / 1000.0));
			viewHolder.rideDistanceB.setText(String.format(Locale.getDefault(),
				distanceStringFormatKilometers, journey.getSecondLength() / 1000.0));
			viewHolder.checkBox.setChecked(journey.isFlagged());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		View.OnClickListener listener;
		CheckBox checkBox;
		if (viewType != 2) {
			View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_search_item_direct, parent, false);
			DirectViewHolder directHolder = new DirectViewHolder(v);
			viewHolder = directHolder;
			// The position is read at click time rather than captured at creation because the
			// holder is reused for other rows; NO_POSITION, seen for example while the row is
			// being removed, is ignored.
			listener = view -> {
				int position = directHolder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					// Inside the lambda, this is the adapter, so this.listener is the
					// OnItemClickListener field, not the local View.OnClickListener of the same
					// name.
					this.listener.onItemClick(view, position, items.get(position));
				}
			};
			directHolder.badge.setOnClickListener(listener);
			directHolder.infoLayout.setOnClickListener(listener);
			checkBox = directHolder.checkBox;
		} else {
			View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.fragment_search_item_transfer, parent, false);
			TransferViewHolder transferHolder = new TransferViewHolder(v);
			viewHolder = transferHolder;
			listener = view -> {
				int position = transferHolder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					this.listener.onItemClick(view, position, items.get(position));
				}
			};
			transferHolder.badgeA.setOnClickListener(listener);
			transferHolder.badgeB.setOnClickListener(listener);
			transferHolder.infoLayout.setOnClickListener(listener);
			checkBox = transferHolder.checkBox;
		}
		// The check box shares the row's click handler, so toggling it also reports onItemClick;
		// this adapter sets its checked state only in onBindViewHolder.
		checkBox.setOnClickListener(listener);
		return viewHolder;
	}

	/**
	 * Holds the views of a single-route row, looked up once for each inflated layout.
	 */
	private static class DirectViewHolder extends RecyclerView.ViewHolder {

		final TextView routeName;
		final TextView routeTypeName;
		final TextView routePrice;
		final ImageView routeType;
		final TextView stopAStartName;
		final TextView stopBFinishName;
		final TextView walkDistanceA;
		final TextView walkDistanceB;
		final TextView rideDistance;
		final LinearLayout badge;
		final LinearLayout infoLayout;
		final CheckBox checkBox;

		DirectViewHolder(View view) {
			super(view);
			infoLayout = view.findViewById(R.id.search_info);
			badge = view.findViewById(R.id.search_badge);
			routeName = view.findViewById(R.id.search_route_name);
			routeTypeName = view.findViewById(R.id.search_route_type_name);
			routePrice = view.findViewById(R.id.search_route_price);
			routeType = view.findViewById(R.id.search_route_type);
			stopAStartName = view.findViewById(R.id.search_stop_a_start_name);
			stopBFinishName = view.findViewById(R.id.search_stop_b_finish_name);
			walkDistanceA = view.findViewById(R.id.search_walk_distance_a);
			walkDistanceB = view.findViewById(R.id.search_walk_distance_b);
			rideDistance = view.findViewById(R.id.search_ride_distance);
			checkBox = view.findViewById(R.id.search_check);
		}
	}

	/**
	 * Holds the views of a two-route row; walkAbLayout and stopBStartName are hidden when both
	 * legs share the transfer stop.
	 */
	private static class TransferViewHolder extends RecyclerView.ViewHolder {

		final TextView routeNameA;
		final TextView routeNameB;
		final TextView routePriceA;
		final TextView routePriceB;
		final TextView routeTypeNameA;
		final TextView routeTypeNameB;
		final ImageView routeTypeA;
		final ImageView routeTypeB;
		final TextView stopAStartName;
		final TextView stopAFinishName;
		final TextView stopBStartName;
		final TextView stopBFinishName;
		final TextView walkDistanceA;
		final TextView walkDistanceB;
		final TextView walkDistanceAB;
		final LinearLayout walkAbLayout;
		final TextView rideDistanceA;
		final TextView rideDistanceB;
		final LinearLayout badgeA;
		final LinearLayout badgeB;
		final LinearLayout infoLayout;
		final CheckBox checkBox;

		TransferViewHolder(View view) {
			super(view);
			infoLayout = view.findViewById(R.id.search_info);
			badgeA = view.findViewById(R.id.search_badge_a);
			badgeB = view.findViewById(R.id.search_badge_b);
			routeNameA = view.findViewById(R.id.search_route_name_a);
			routeNameB = view.findViewById(R.id.search_route_name_b);
			routePriceA = view.findViewById(R.id.search_route_price_a);
			routePriceB = view.findViewById(R.id.search_route_price_b);
			routeTypeNameA = view.findViewById(R.id.search_route_type_name_a);
			routeTypeNameB = view.findViewById(R.id.search_route_type_name_b);
			routeTypeA = view.findViewById(R.id.search_route_type_a);
			routeTypeB = view.findViewById(R.id.search_route_type_b);
			stopAStartName = view.findViewById(R.id.search_stop_a_start_name);
			stopAFinishName = view.findViewById(R.id.search_stop_a_finish_name);
			stopBStartName = view.findViewById(R.id.search_stop_b_start_name);
			stopBFinishName = view.findViewById(R.id.search_stop_b_finish_name);
			walkDistanceA = view.findViewById(R.id.search_walk_distance_a);
			walkDistanceB = view.findViewById(R.id.search_walk_distance_b);
			walkDistanceAB = view.findViewById(R.id.search_walk_distance_ab);
			walkAbLayout = view.findViewById(R.id.search_walk_ab);
			rideDistanceA = view.findViewById(R.id.search_ride_distance_a);
			rideDistanceB = view.findViewById(R.id.search_ride_distance_b);
			checkBox = view.findViewById(R.id.search_check);
		}
	}
}
