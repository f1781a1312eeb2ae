package ua.in.citybus.search;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * Handles marker drag events for the two search endpoint markers.
 */
class MapMarkerListener implements GoogleMap.OnMarkerDragListener {

	final SearchFragment owner;

	MapMarkerListener(SearchFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// Any marker that is not markerA is treated as markerB. Its overlay, if present, receives
		// setVisible(false) when the drag starts.
		Circle overlay = (marker.equals(owner.markerA.marker) ? owner.markerA : owner.markerB).circle;
		if (overlay != null) {
			overlay.setVisible(false);
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		// NOP
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The index is 0 for markerA and 1 for any other marker. The dropped position is passed on
		// to setPoint.
		owner.setPoint(marker.equals(owner.markerA.marker) ? 0 : 1, marker.getPosition(), null);
	}
}
