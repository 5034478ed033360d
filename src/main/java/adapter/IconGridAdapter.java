/*
 * Builds a new white-text cell for each grid position, so no view is reused. The first four labels
 * sit on a lighter background and show only the label. Later positions use a darker background and
 * add a second line from value().
 */
package adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvedor.ingressmobile.R;

import java.util.List;

/**
 * The info grid: a cell per label. Cells 4 to 7 also show their value: app name, version name,
 * device model and Android version.
 */
public class IconGridAdapter extends ArrayAdapter<String> {

	public IconGridAdapter(Context context, List<String> items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = new TextView(getContext());
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(8, 24, 8, 24);
		cell.setTextColor(Color.WHITE);
		cell.setBackgroundColor(Color.parseColor(position < 4 ? "#45728d" : "#1d3c4f"));
		// Example: position 5 shows its label, then a newline, then the package's versionName.
		cell.setText(position < 4 ? getItem(position) : getItem(position) + "\n" + value(position));
		return cell;
	}

	/**
	 * Positions 4 to 6 each map to a fixed value. Any other position, including 8 or beyond, falls
	 * to the default and shows the OS release string.
	 */
	private String value(int position) {
		switch (position) {
		case 4:
			return getContext().getString(R.string.app_name);
		case 5:
			try {
				return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// An unknown package gives an empty value line instead of an exception.
				return "";
			}
		case 6:
			return Build.MODEL;
		default:
			return Build.VERSION.RELEASE;
		}
	}
}
