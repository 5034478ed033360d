/*
 * Shows a grid of support and app-information tiles and turns taps on the first four into outside
 * actions: two web pages and two email drafts. onCreateView loads the labels, then setupGrid wires
 * the tap handler, builds the label list and attaches it through IconGridAdapter. The order of
 * labels in buildItems fixes each tile's grid position, and that position decides which action
 * runs.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.pelvedor.ingressmobile.R;

import java.util.ArrayList;
import java.util.List;

import adapter.IconGridAdapter;

public class InfoFragment extends Fragment {

	private View					rootView;
	private GridView				gridView;
	private IconGridAdapter			adapter;

	private Context					context;

	private List<String>			items;

	private String					chooseEmailTitle;
	private String					chooseAppTitle;
	private String					feedbackLabel;
	private String					websiteLabel;
	private String					appNameLabel;
	private String					appVersionLabel;
	private String					deviceModelLabel;
	private String					androidVersionLabel;
	private String					noEmailAppMsg;
	private String					skypeLabel;
	private String					emailLabel;

	private void loadStrings() {

		chooseEmailTitle = getResources().getString(R.string.chooseemail);
		chooseAppTitle = getResources().getString(R.string.chooseapp);

		feedbackLabel = getResources().getString(R.string.feedback);
		websiteLabel = getResources().getString(R.string.website);
		getResources().getString(R.string.help);
		appNameLabel = getResources().getString(R.string.appsname);
		appVersionLabel = getResources().getString(R.string.appsversion);
		deviceModelLabel = getResources().getString(R.string.devicemodel);
		androidVersionLabel = getResources().getString(R.string.androidversion);
		noEmailAppMsg = getResources().getString(R.string.noemailinstall);
		getResources().getString(R.string.manual);
		skypeLabel = getResources().getString(R.string.skypesupport);
		emailLabel = getResources().getString(R.string.emailsupport);

	}


	/**
	 * Option 1 addresses the support mailbox and any other value the general one. The
	 * message/rfc822 type narrows the chooser to mail apps. If none is installed, startActivity
	 * throws ActivityNotFoundException and a short toast is shown instead.
	 */
	private void sendEmail(int option) {

		String email;

		if (option == 1)
			email = "support@company.example";
		else
			email = "info@company.example";

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });

		try {
			startActivity(Intent.createChooser(emailIntent, chooseEmailTitle));
		} catch (ActivityNotFoundException e) {

			Toast.makeText(context, noEmailAppMsg, Toast.LENGTH_SHORT).show();
		}	

	}


	/**
	 * Option 0 opens the support page and any other value the main website, through a chooser
	 * titled with chooseAppTitle.
	 */
	private void openUrl(int option) {

		String url;

		if (option == 0)
			url = "http://www.company.example/ver2/skype/skype.html";
		else
			url = "http://www.company.example";

		Uri address = Uri.parse(url);

		startActivity(Intent.createChooser((new Intent(Intent.ACTION_VIEW, address)), chooseAppTitle));

	}


	private void setupGrid() {

		gridView = (GridView) rootView.findViewById(R.id.gv_info);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions follow the order of items in buildItems. Positions 4 to 7 are
				// information labels that fall to default and do nothing.
				switch (position) {

					case 0: //skype support

						openUrl(0);

						break;

					case 1: //email support

						sendEmail(1);

						break;

					case 2: //website

						openUrl(2);

						break;

					case 3: //send feedback

						sendEmail(3);

						break;

					default:
						break;
				}

			}
		});

		// loadStrings must already have run, since buildItems reads the label fields it fills.
		buildItems();

		//Work with the adapter
		adapter = new IconGridAdapter(context, items);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}


	/**
	 * This order pairs with the switch in setupGrid: reordering these lines changes which action
	 * each tile runs.
	 */
	private void buildItems() {

		items = new ArrayList<String>();

		items.add(skypeLabel);
		items.add(emailLabel);
		items.add(websiteLabel);
		items.add(feedbackLabel);
		items.add(appNameLabel);
		items.add(appVersionLabel);
		items.add(deviceModelLabel);
		items.add(androidVersionLabel);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (context == null)
			context = getActivity();

		rootView = inflater.inflate(R.layout.fragment_info, container, false);

		loadStrings();
		setupGrid();

		return rootView;
	}

}
