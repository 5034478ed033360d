package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvedor.ingressmobile.object.UserDetails;

import java.util.List;

/**
 * A row per event log entry. EventLogFragment packs five label/value pairs into UserDetails: date
 * (userId/username), time (password/fullName), user (department/phone), door (photo/remarks) and
 * event (email/address).
 */
public class EventLogAdapter extends ArrayAdapter<UserDetails> {

	public EventLogAdapter(Context context, List<UserDetails> logs) {
		super(context, 0, logs);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserDetails log = getItem(position);
		TextView row = new TextView(getContext());
		row.setPadding(16, 12, 16, 12);
		// Five lines, each a label and its value, in the pair order listed above. A null field
		// prints as "null".
		row.setText(log.getUserId() + " " + log.getUsername() + "\n"
				+ log.getPassword() + " " + log.getFullName() + "\n"
				+ log.getDepartment() + " " + log.getPhone() + "\n"
				+ log.getPhoto() + " " + log.getRemarks() + "\n"
				+ log.getEmail() + " " + log.getAddress());
		return row;
	}
}
