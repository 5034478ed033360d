/*
 * Hosts a two-tab monitoring screen whose content comes from a ViewPager, while the tabs serve
 * only as headers. Each tab holds an empty placeholder view. MonitorPagerAdapter supplies the
 * pages, and a CirclePageIndicator is bound to both the pager and the tab host so they follow each
 * other. onCreateView sets up the tabs before the pager because setupPager hands tabHost to the
 * indicator. The selected tab's tag is saved and restored when the fragment is recreated.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.MonitorPageTransformer;
import com.viewpagerindicator.CirclePageIndicator;

import adapter.MonitorPagerAdapter;

public class MonitorFragment extends Fragment implements TabHost.OnTabChangeListener {

	private View					rootView;
	private Context					context;

	private TabHost					tabHost;
	private ViewPager				pager;

	private CirclePageIndicator 	indicator;

	private String					doorTabLabel;
	private String					userTabLabel;
	private String					doorStatusLabel;
	private String					userMovementLabel;


	private void init() {

	}


	private void loadStrings() {

		doorTabLabel = getResources().getString(R.string.m_door);
		doorStatusLabel = getResources().getString(R.string.doorstatus);
		userTabLabel = getResources().getString(R.string.user);
		userMovementLabel = getResources().getString(R.string.usermovement);

	}


	private void bindViews() {

		pager = (ViewPager) rootView.findViewById(R.id.pager_monitoring);

		indicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator_monitoring);

	}


	/**
	 * TabHost.setup() is required before addTab when the host comes from a layout. Each tab's tag
	 * is its label string, and that tag is what onSaveInstanceState stores under "tab".
	 */
	private void setupTabs(Bundle savedInstanceState) {

		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		tabHost.setup();

		TabHost.TabSpec spec1 = tabHost.newTabSpec(doorTabLabel); 	// (TAB 1)
		spec1.setIndicator(doorStatusLabel);
		spec1.setContent(new DummyTabFactory(context));

		TabHost.TabSpec spec2 = tabHost.newTabSpec(userTabLabel); 	// (TAB 2)
		spec2.setIndicator(userMovementLabel);
		spec2.setContent(new DummyTabFactory(context));

		tabHost.addTab(spec1);
		tabHost.addTab(spec2);

		if (savedInstanceState != null)
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state

		// After both tabs exist, sets the title text of each tab indicator to white.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {

			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(Color.WHITE);

		}

		tabHost.setOnTabChangedListener(this);

	}


	/**
	 * The child fragment manager makes the pager's fragments belong to this fragment. An offscreen
	 * limit of 2 keeps up to two pages on each side of the current one alive.
	 */
	private void setupPager() {

		MonitorPagerAdapter adapter = new MonitorPagerAdapter(context, getChildFragmentManager());
		pager.setAdapter(adapter);
		pager.setPageTransformer(true, new MonitorPageTransformer());
		pager.setOffscreenPageLimit(2);

		indicator.setViewPager(pager);
		indicator.setTabHost(tabHost);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (context == null)
			context = getActivity();

		rootView = inflater.inflate(R.layout.fragment_mainmonitor, container, false);

		init();
		loadStrings();
		setupTabs(savedInstanceState);
		bindViews();
		setupPager();

		return rootView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);

	}


	/**
	 * Moves the indicator to the selected tab's index, so tab 0 selects indicator position 0 and
	 * tab 1 position 1.
	 */
	@Override
	public void onTabChanged(String tabId) {

		int pos = tabHost.getCurrentTab();
		indicator.setCurrentItem(pos);

	}


	/******************** A simple DummyTabFactory ********************/
	private class DummyTabFactory implements TabHost.TabContentFactory {

		private final Context context;


		public DummyTabFactory(Context context) {

			this.context = context;

		}


		/**
		 * Returns an empty zero-size View, so the tabs contribute no content of their own.
		 */
		@Override
		public View createTabContent(String tag) {

			View v = new View(context);

			v.setMinimumWidth(0);
			v.setMinimumHeight(0);

			return v;
		}


	}

}
