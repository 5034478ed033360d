package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.EventRecord;

import java.util.List;

import app.ui.DoorEventLogFragment;

/**
 * A row per door of DoorEventLogFragment: a strip in the door's status colour (eventType), the
 * name, group and description label/value pairs, and on enabled rows a button that opens the door.
 * The fragment stores the door id in eventTime.
 */
public class DoorLogAdapter extends ArrayAdapter<EventRecord> {

	private DoorEventLogFragment fragment;

	public DoorLogAdapter(Context context, List<EventRecord> doors, DoorEventLogFragment fragment) {
		super(context, 0, doors);
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventRecord door = getItem(position);
		// A new row is built on every call and convertView is ignored, so a button or strip colour
		// never carries over from another door.
		LinearLayout row = new LinearLayout(getContext());
		row.setPadding(0, 8, 16, 8);

		View status = new View(getContext());
		// eventType holds a colour int here, not an event code.
		status.setBackgroundColor(door.getEventType());
		row.addView(status, new LinearLayout.LayoutParams(12, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView text = new TextView(getContext());
		text.setPadding(16, 0, 0, 0);
		text.setText(door.getLogType() + " " + door.getDoorName() + "\n"
				+ door.getDescription() + " " + door.getVerifyCode() + "\n"
				+ door.getUserName() + " " + door.getCardNumber());
		row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (door.isEnabled()) {
			Button open = new Button(getContext());
			open.setText(R.string.opendoor);
			// Leaving the button focusable would take clicks away from the list row that contains
			// it.
			open.setFocusable(false);
			open.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the door id, which is kept in eventTime, and the status colour as
					// decimal text.
					fragment.recordRemoteOpen(door.getEventTime(), String.valueOf(door.getEventType()));
				}
			});
			row.addView(open);
		}
		return row;
	}
}
