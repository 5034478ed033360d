package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Plain text spinner of the given labels (cameras, devices, fingers, door groups).
 */
public class CameraSpinnerAdapter extends ArrayAdapter<String> {

	public CameraSpinnerAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		// The closed spinner shows the compact item layout, and the open list uses the taller
		// dropdown rows.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
