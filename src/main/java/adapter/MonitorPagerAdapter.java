/*
 * Supplies exactly two pages to a ViewPager. Page 0 lists doors with a status text, and page 1
 * lists event log rows with the newest first. Both pages extend ListPage, which reads its query
 * once when its view is created and turns each cursor row into a string through the subclass's
 * row(). It then closes the cursor and the database before showing the strings. A page's rows stay
 * as read until its view is created again.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvedor.ingressmobile.object.Device;
import com.pelvedor.ingressmobile.object.IngressDbHelper;

import java.util.ArrayList;
import java.util.List;

import app.ui.DoorEventLogFragment;

/**
 * The two monitoring pages: door status from the local "door" table and user movement from the
 * local "eventlog" table, both filled by MainActivity.
 */
public class MonitorPagerAdapter extends FragmentPagerAdapter {

	public MonitorPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 gives the movement page. The pager asks only for 0 and 1
		// because getCount is 2.
		return position == 0 ? new DoorStatusPage() : new UserMovementPage();
	}

	/** A list of text rows, one per row of its query on the local database, read when the page is created. */
	public abstract static class ListPage extends Fragment {

		protected abstract String query();

		protected abstract String row(Cursor c);

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ListView list = new ListView(getActivity());
			SQLiteDatabase db = new IngressDbHelper(getActivity()).getReadableDatabase();
			List<String> rows = new ArrayList<String>();
			Cursor c = db.rawQuery(query(), null);
			// Every row is copied into strings here, because the cursor and database are closed
			// right after.
			while (c.moveToNext())
				rows.add(row(c));
			c.close();
			db.close();
			list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
			return list;
		}
	}

	public static class DoorStatusPage extends ListPage {

		@Override
		protected String query() {
			// DISTINCT collapses only fully identical rows. A door name that appears with two
			// different states still shows as two rows.
			return "SELECT DISTINCT doorname, enabledflag, statusflag, controllerstate, doortype FROM door ORDER BY doorname";
		}

		@Override
		protected String row(Cursor c) {
			// A scratch Device is filled with only the four state columns and passed to the shared
			// status-text helper. Column indexes follow the SELECT order, so index 0 is doorname.
			Device door = new Device();
			door.enabledFlag = c.getString(1);
			door.statusFlag = c.getString(2);
			door.controllerState = c.getString(3);
			door.doorType = c.getString(4);
			return c.getString(0) + " - " + DoorEventLogFragment.getDoorStatusText(getActivity(), door);
		}
	}

	public static class UserMovementPage extends ListPage {

		@Override
		protected String query() {
			return "SELECT eventtime, username, doorname, inoutstate FROM eventlog ORDER BY id DESC";
		}

		@Override
		protected String row(Cursor c) {
			// Example: the row ("08:00", "user1", "Front Door", "IN") shows "08:00" on one line
			// and "user1 - Front Door (IN)" on the next.
			return c.getString(0) + "\n" + c.getString(1) + " - " + c.getString(2) + " (" + c.getString(3) + ")";
		}
	}
}
