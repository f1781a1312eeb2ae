/*
 * Supplies the rows of the vehicle type list in SearchConfigDialog from the parallel arrays names
 * and values, checking a row when its value is in the dialog's selectedTypes.
 */
package ua.in.citybus.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import ua.in.citybus.sumy.R;

class VehicleTypeAdapter extends BaseAdapter {

	final SearchConfigDialog dialog;
	final String[] names;
	final String[] values;

	VehicleTypeAdapter(SearchConfigDialog dialog, String[] names, String[] values) {
		this.dialog = dialog;
		this.names = names;
		this.values = values;
	}

	@Override
	public int getCount() {
		// The count comes from names, so values must be at least as long or getView fails.
		return names.length;
	}

	@Override
	public String getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(dialog.getContext())
				.inflate(R.layout.simple_list_item, parent, false);
		}
		CheckedTextView text = v.findViewById(android.R.id.text1);
		text.setText(getItem(position));
		// The check mark is recomputed from selectedTypes on every call, so a recycled convertView
		// shows the right state for its new position.
		text.setChecked(dialog.selectedTypes.contains(values[position]));
		return v;
	}
}
