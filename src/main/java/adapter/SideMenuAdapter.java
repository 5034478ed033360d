/*
 * Lists nine fixed, localized section labels in the platform single-line row. Colour and alpha are
 * set on every bind, so a recycled row never keeps another position's highlight or dimming.
 * setSelectedPosition only stores the index, so rows already on screen keep their old look until
 * the list redraws.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvedor.ingressmobile.R;

/**
 * The nine side menu sections in ContentActivity.showSection order (position = section - 1). The
 * selected row is highlighted; the door row is dimmed without door access.
 */
public class SideMenuAdapter extends ArrayAdapter<String> {

	private boolean doorAccess;
	/**
	 * -1 means no row is highlighted until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public SideMenuAdapter(Context context, boolean doorAccess) {
		super(context, android.R.layout.simple_list_item_1, new String[] {
				context.getString(R.string.home), context.getString(R.string.eventlog),
				context.getString(R.string.monitoring), context.getString(R.string.door),
				context.getString(R.string.epicamera), context.getString(R.string.enrolluser),
				context.getString(R.string.info), context.getString(R.string.settings),
				context.getString(R.string.menu_signout) });
		this.doorAccess = doorAccess;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setTextColor(Color.BLACK);
		row.setBackgroundColor(position == selectedPosition ? Color.parseColor("#45728d") : Color.TRANSPARENT);
		// Other rows are reset to alpha 1, because a recycled view may still carry the 0.4 dimming
		// from position 3, the door row.
		row.setAlpha(position == 3 && !doorAccess ? 0.4f : 1f);
		return row;
	}
}
