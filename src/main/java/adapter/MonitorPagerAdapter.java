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

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.IngressDbHelper;

import java.util.ArrayList;
import java.util.List;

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
		return position == 0 ? new DoorStatusPage() : new UserMovementPage();
	}

	/** A list of text rows read from the local database when the page is created. */
	public abstract static class ListPage extends Fragment {

		protected abstract List<String> loadRows(SQLiteDatabase db);

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ListView list = new ListView(getActivity());
			SQLiteDatabase db = new IngressDbHelper(getActivity()).getReadableDatabase();
			list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, loadRows(db)));
			db.close();
			return list;
		}
	}

	public static class DoorStatusPage extends ListPage {

		@Override
		protected List<String> loadRows(SQLiteDatabase db) {
			List<String> rows = new ArrayList<String>();
			Cursor c = db.rawQuery("SELECT DISTINCT doorname, enabledflag, statusflag, controllerstate, doortype FROM door ORDER BY doorname", null);
			while (c.moveToNext())
				rows.add(c.getString(0) + " - " + statusText(c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
			c.close();
			return rows;
		}

		/** Same rule as DoorEventLogFragment: door type 1 shows the controller state unless offline. */
		private String statusText(String enabled, String status, String controllerState, String doorType) {
			if ("0".equals(enabled))
				return getString(R.string.disable);
			String state = "1".equals(doorType) && !"0".equals(status) ? controllerState : status;
			switch (String.valueOf(state)) {
			case "1":
				return getString(R.string.doorclose);
			case "2":
				return getString(R.string.dooropen);
			case "3":
				return getString(R.string.timeout);
			case "4":
				return getString(R.string.onalarm);
			default:
				return getString(R.string.offline);
			}
		}
	}

	public static class UserMovementPage extends ListPage {

		@Override
		protected List<String> loadRows(SQLiteDatabase db) {
			List<String> rows = new ArrayList<String>();
			Cursor c = db.rawQuery("SELECT eventtime, username, doorname, inoutstate FROM eventlog ORDER BY id DESC", null);
			while (c.moveToNext())
				rows.add(c.getString(0) + "\n" + c.getString(1) + " - " + c.getString(2) + " (" + c.getString(3) + ")");
			c.close();
			return rows;
		}
	}
}
