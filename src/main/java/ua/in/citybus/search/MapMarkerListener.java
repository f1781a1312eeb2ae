package ua.in.citybus.search;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.e_2;
import com.google.android.gms.maps.model.j;

/**
 * Handles marker drag events for the two search endpoint markers.
 */
class MapMarkerListener implements c_2.f_2 {

	final SearchFragment owner;

	MapMarkerListener(SearchFragment owner) {
		this.owner = owner;
	}

	@Override
	public void b(j marker) {
		// Any marker that is not markerA is treated as markerB. Its overlay, if present, receives
		// a(false) when the drag starts.
		e_2 overlay = (marker.equals(owner.markerA.marker) ? owner.markerA : owner.markerB).overlay;
		if (overlay != null) {
			overlay.a(false);
		}
	}

	@Override
	public void c(j marker) {
		// NOP
	}

	@Override
	public void d(j marker) {
		// The index is 0 for markerA and 1 for any other marker. The dropped position is passed on
		// to setPoint.
		owner.setPoint(marker.equals(owner.markerA.marker) ? 0 : 1, marker.a(), null);
	}
}
