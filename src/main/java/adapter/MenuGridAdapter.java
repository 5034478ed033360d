/*
 * Renders each menu label as a new centred cell, sized for phone or tablet. The cell at the
 * selected index is highlighted, and position 1 of the non-left grid is dimmed when door access is
 * off. All of this state is fixed when the adapter is constructed.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A cell per menu label of one of the two main grids. The selected cell is highlighted; the door
 * item (right grid, position 1) is dimmed without door access.
 */
public class MenuGridAdapter extends ArrayAdapter<String> {

	private boolean isLeft, tablet, doorAccess;
	/**
	 * Index of the highlighted cell. A value outside the list, such as -1, highlights no cell.
	 */
	private int selected;

	public MenuGridAdapter(Context context, List<String> items, boolean isLeft, int selected,
			boolean tablet, boolean doorAccess) {
		super(context, 0, items);
		this.isLeft = isLeft;
		this.selected = selected;
		this.tablet = tablet;
		this.doorAccess = doorAccess;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView cell = new TextView(getContext());
		cell.setText(getItem(position));
		cell.setGravity(Gravity.CENTER);
		cell.setTextColor(Color.WHITE);
		cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, tablet ? 24 : 16);
		// The height is given in dp and converted with the display density. For example, 90 dp on
		// a phone becomes 180 px at density 2.0.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tablet ? 140 : 90,
				getContext().getResources().getDisplayMetrics());
		// Children of an AbsListView need its own LayoutParams type. The cell fills its column's
		// width.
		cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		cell.setBackgroundColor(Color.parseColor(position == selected ? "#45728d" : "#1d3c4f"));
		if (!isLeft && position == 1 && !doorAccess)
			cell.setAlpha(0.4f);
		return cell;
	}
}
