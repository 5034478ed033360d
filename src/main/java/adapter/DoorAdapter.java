/*
 * Shows each door as one platform list row, keeping the row's TextView and writing the door's name
 * into it.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvedor.ingressmobile.object.Device;

import java.util.List;

/**
 * One row per door, showing its name.
 */
public class DoorAdapter extends ArrayAdapter<Device> {

	public DoorAdapter(Context context, List<Device> doors) {
		super(context, android.R.layout.simple_list_item_1, doors);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The simple_list_item_1 row is a single TextView, so this cast holds. Its default text,
		// the item's toString, is overwritten on the next line.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).doorName);
		return view;
	}
}
