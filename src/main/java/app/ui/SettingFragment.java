package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelvedor.ingressmobile.R;

/**
 * The two settings, kept as "true"/"false" strings in "IngressMobile": "sound" (notification
 * sound, read by the messaging services) and "disablestatus" (show disabled doors, read by
 * DoorEventLogFragment). Defaults match what the readers assume.
 */
public class SettingFragment extends Fragment {

	private SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		prefs = getActivity().getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);

		bind((CheckBox) rootView.findViewById(R.id.cb_setting_sound), "sound", "false");
		// Disabled doors are shown by default, and sound is off by default.
		bind((CheckBox) rootView.findViewById(R.id.cb_setting_disablestatus), "disablestatus", "true");

		return rootView;
	}

	private void bind(CheckBox box, final String key, String defaultValue) {

		// A missing key falls back to the default. Any stored text other than "true", in any
		// letter case, reads as false.
		box.setChecked(prefs.getString(key, defaultValue).equalsIgnoreCase("true"));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the value is stored as "true" or "false" before
				// the listener returns.
				prefs.edit().putString(key, String.valueOf(isChecked)).commit();
			}
		});
	}

}
