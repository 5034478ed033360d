/*
 * Hosts the main screen: a header with a title and filter button, a content frame that shows one
 * section fragment at a time, and a side menu that slides in beside it. onCreate runs initState,
 * loadTitles, bindViews and setupMenu in that order, because the menu setup needs the loaded
 * preferences and bound views and ends by showing the section named in the launching intent. The
 * current section number is kept both in the selection field and under the "selection" key in
 * shared preferences, and the menu click handler reads the stored one. Lifecycle callbacks record
 * this page as "currentpage" and forward start, stop and destroy to the DialogHelper session
 * handler, which also ends the session on sign out and on some returned results.
 */
package com.pelvedor.ingressmobile;

import app.ui.DoorEventLogFragment;
import app.ui.DoorListFragment;
import app.ui.EpiCameraFragment;
import app.ui.EventLogFragment;
import app.ui.HomeFragment;
import app.ui.InfoFragment;
import app.ui.MonitorFragment;
import app.ui.SettingFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import helper.DialogHelper;

import com.pelvedor.ingressmobile.object.MjpegView;
import com.pelvedor.ingressmobile.object.SwipeGestureListener;

import adapter.SideMenuAdapter;

/**
 * Implements AnimationListener only for the two content slide animations; the menu's own slide-in
 * and slide-out animations have no listener.
 */
@SuppressWarnings("deprecation")
public class ContentActivity extends FragmentActivity implements
		AnimationListener {

	private Button filterButton;
	private ImageView menuButton;
	private RelativeLayout headerLayout, contentLayout;
	private ListView sideMenu;
	private FrameLayout contentFrame;
	private TextView titleView;
	private EpiCameraFragment liveFragment;
	/**
	 * The fragment created last in showSection case 2; it stays null until the event log section
	 * has been shown. onActivityResult asks the fragment manager for the one on screen instead.
	 */
	private static EventLogFragment eventLogFragment;

	private Animation slideRightAnim, slideLeftAnim, menuSlideInAnim,
			menuSlideOutAnim;
	/**
	 * menuOpen changes only when a content slide animation ends, not when toggleMenu starts one;
	 * isVisible is true between onStart and onStop and decides in onActivityResult whether the
	 * session is ended.
	 */
	private boolean menuOpen = false, isDoorAccess = false,isVisible;
	/**
	 * selection is the 1-based section number from the launching intent; sideMenuWidth is the
	 * menu's layout width, used as the content offset while the menu is open.
	 */
	private int selection, sideMenuWidth;
	private SharedPreferences prefs;
	private Context context;
	private String okButtonText, msgDoorTitle, alertTitle, doorTitle,
			epicameraTitle, homeTitle, eventLogTitle, monitoringTitle,
			enrollUserTitle, infoTitle, settingsTitle;
	private DialogHelper sessionHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_content);

		initState();
		loadTitles();
		bindViews();
		// Must run last: it reads sideMenu's layout params and calls showSection, which needs
		// prefs, filterButton and titleView to be set already.
		setupMenu(this.getIntent());
	}

	private void setupMenu(Intent intent) {
		slideRightAnim = AnimationUtils.loadAnimation(this,
				R.anim.layout_toright);
		slideLeftAnim = AnimationUtils.loadAnimation(this, R.anim.layout_toleft);
		menuSlideInAnim = AnimationUtils.loadAnimation(this,
				R.anim.menu_slide_in);
		menuSlideOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.menu_slide_out);

		slideRightAnim.setAnimationListener(this);
		slideLeftAnim.setAnimationListener(this);

		// Taken from the layout params because during onCreate the view has not been measured yet,
		// so its measured width would still read 0.
		sideMenuWidth = sideMenu.getLayoutParams().width;

		// Defaults to 1, the home section, when the intent carries no section.
		selection = intent.getIntExtra("selection", 1);

		// check is start from notification
		if (intent.getBooleanExtra("isnotification", false)) {
			// Opened from a notification, so the stored message count under msgno is reset to 0.
			prefs.edit().putInt("msgno", 0).commit();
		}

		SideMenuAdapter sideMenuAdapter = new SideMenuAdapter(this,
				isDoorAccess);
		sideMenu.setAdapter(sideMenuAdapter);

		// The adapter is 0-based while sections are 1-based, so section 2 highlights row 1.
		sideMenuAdapter.setSelectedPosition(selection - 1);
		sideMenuAdapter.notifyDataSetChanged();
		showSection(selection);
	}

	private void initState() {
		this.context = this;

		// SubContentActivity opens the same preference file, so both activities read and write the
		// shared currentpage key.
		prefs = this.getSharedPreferences("IngressMobile", MODE_PRIVATE);
		sessionHandler = new DialogHelper(this, context);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The door access flag defaults to false, which blocks the door section both in the menu
		// handler and in showSection.
		isDoorAccess = prefs.getBoolean("isdooraccess",	false);
	}

	private void loadTitles() {
		homeTitle = getResources().getString(R.string.home);
		eventLogTitle = getResources().getString(R.string.eventlog);
		monitoringTitle = getResources().getString(R.string.monitoring);
		getResources().getString(R.string.livestreaming);
		doorTitle = getResources().getString(R.string.door);
		epicameraTitle = getResources().getString(R.string.epicamera);
		enrollUserTitle = getResources().getString(R.string.enrolluser);
		infoTitle = getResources().getString(R.string.info);
		settingsTitle = getResources().getString(R.string.settings);
		msgDoorTitle = getResources().getString(R.string.msgdoor);
		alertTitle = getResources().getString(R.string.alert);
		okButtonText = getResources().getString(R.string.btn_ok);
	}

	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.main_layout);

		contentFrame = (FrameLayout) findViewById(R.id.frame_content);
		// Horizontal swipes on the content only open or close the menu; the menuOpen checks stop a
		// swipe in the direction already taken from starting another slide. Vertical swipes are
		// ignored.
		contentFrame.setOnTouchListener(new SwipeGestureListener(context) {

			@Override
			public void onSwipeTop() {
			}

			@Override
			public void onSwipeLeft() {
				if (menuOpen) {
					toggleMenu();
				}
			}

			@Override
			public void onSwipeRight() {
				if (!menuOpen) {
					toggleMenu();
				}
			}

			@Override
			public void onSwipeBottom() {

			}
		});

		headerLayout = (RelativeLayout) findViewById(R.id.header);
		headerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		filterButton = (Button) findViewById(R.id.btn_filter);
		filterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				launchFilter();
			}
		});

		titleView = (TextView) findViewById(R.id.tv_content_title);

		menuButton = (ImageView) findViewById(R.id.img_content_menu);
		menuButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		sideMenu = (ListView) findViewById(R.id.list_sidemenu);
		sideMenu.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the section last stored by showSection and turns it into a 0-based row; a
				// tap on the row already shown does nothing, e.g. a stored 2 makes a tap on row 1
				// a no-op.
				int currentSelection = prefs.getInt("selection", selection)-1;

				if (position != currentSelection) {

					// check role
					if (position == 3 && !isDoorAccess) {
						// Row 3 is section 4, the door section; without door access only an alert
						// is shown, and the highlight and open menu stay as they were.
						new AlertDialog.Builder(context).setTitle(alertTitle)
								.setMessage(msgDoorTitle)
								.setPositiveButton(okButtonText, null).show();
						return;
					}

					// Only the rows currently on screen are cleared, since getChildCount counts
					// the visible children.
					for (int i = 0; i < parent.getChildCount(); i++) {
						parent.getChildAt(i).setBackgroundColor(
								Color.TRANSPARENT);
					}
					view.setBackgroundColor(Color.parseColor("#45728d"));
					Log.d("position", String.valueOf(position));
					// Row positions are 0-based and sections 1-based, hence position + 1; the menu
					// is closed after the new section is shown.
					showSection(position + 1);
					toggleMenu();
				}
			}
		});
	}

	/**
	 * Only starts the animations and sets the menu's visibility; menuOpen and the content margins
	 * change later in onAnimationEnd, so the branch taken depends on the last slide that finished.
	 */
	private void toggleMenu() {
		if (menuOpen) {
			sideMenu.startAnimation(menuSlideOutAnim);
			sideMenu.setVisibility(View.INVISIBLE);
			contentLayout.startAnimation(slideLeftAnim);
		} else {
			sideMenu.startAnimation(menuSlideInAnim);
			sideMenu.setVisibility(View.VISIBLE);
			contentLayout.startAnimation(slideRightAnim);
		}
	}

	/**
	 * Stores the section number first, so the menu handler and onBackPressed see it even when the
	 * case does nothing. The filter button is hidden up front and shown again only by case 2. Each
	 * fragment case replaces whatever is in the content frame and sets the header title; a number
	 * outside 1 to 9 changes only the stored value and the filter button.
	 */
	public void showSection(int position) {
		prefs.edit().putInt("selection", position).commit();
		
		filterButton.setVisibility(View.INVISIBLE);

		Fragment fragment;
		Bundle args;
		FragmentManager fm = getSupportFragmentManager();

		switch (position) {
		case 1:
			HomeFragment homeFragment = new HomeFragment();
			fm.beginTransaction()
					.replace(R.id.frame_content, homeFragment).commit();
			titleView.setText(homeTitle);
			break;
		case 2:
			eventLogFragment = new EventLogFragment();
			fm.beginTransaction()
					.replace(R.id.frame_content, eventLogFragment).commit();
			titleView.setText(eventLogTitle);
			filterButton.setVisibility(View.VISIBLE);
			break;
		case 3:
			MonitorFragment monitorFragment = new MonitorFragment();
			fm.beginTransaction()
					.replace(R.id.frame_content, monitorFragment).commit();
			titleView.setText(monitoringTitle);
			break;
		case 4:
			// Without door access the stored selection still becomes 4, but the previous fragment
			// and title stay on screen.
			if (!isDoorAccess) {
				break;
			}
			titleView.setText(doorTitle);
			fm.beginTransaction()
					.replace(R.id.frame_content, new DoorEventLogFragment())
					.commit();
			break;
		case 5:
			liveFragment = new EpiCameraFragment();
			fm.beginTransaction()
					.replace(R.id.frame_content, liveFragment).commit();
			titleView.setText(epicameraTitle);
			break;
		case 6:
			fragment = new DoorListFragment();

			args = new Bundle();
			// Passes selection 2 to the door list as a fragment argument.
			args.putInt("selection", 2);
			fragment.setArguments(args);

			fm.beginTransaction().replace(R.id.frame_content, fragment)
					.commit();
			titleView.setText(enrollUserTitle);
			break;
		case 7:
			InfoFragment fragmentInfo = new InfoFragment();
			fm.beginTransaction()
					.replace(R.id.frame_content, fragmentInfo).commit();
			titleView.setText(infoTitle);
			break;
		case 8:
			SettingFragment fragmentSettings = new SettingFragment();
			fm.beginTransaction()
					.replace(R.id.frame_content, fragmentSettings).commit();
			titleView.setText(settingsTitle);
			break;
		case 9:
			// Flags a sign out in the preferences before the session handler ends the session.
			prefs.edit().putBoolean("issignout", true).commit();
			sessionHandler.finishSession();
			break;
		}
	}

	/**
	 * Opens SubContentActivity with selection 1, which shows its FilterFragment, under request
	 * code 1, so onActivityResult can refresh the event log on return.
	 */
	private void launchFilter() {
		Intent intent = new Intent(this, SubContentActivity.class);
		intent.putExtra("title", "Filter");
		intent.putExtra("selection", 1);

		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("requestCode",String.valueOf(requestCode));
		switch (requestCode) {
		case 1:
			Log.d("resultCode - " + String.valueOf(Activity.RESULT_OK),String.valueOf(resultCode));
			Log.d("isVisible",String.valueOf(isVisible));
			
			if(resultCode!=Activity.RESULT_OK){
				return;
			}
			
			// The event log shown now, which a recreated activity holds in place of eventLogFragment.
			Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame_content);
			if (shown instanceof EventLogFragment) {
				((EventLogFragment) shown).refreshLogs();
			}
			
			if(isVisible){
				return;
			}
			break;
		default:
			if(resultCode != RESULT_OK || isVisible){
				return;
			}
		}
		sessionHandler.finishSession();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (menuOpen) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			contentLayout.setLayoutParams(params);
			menuOpen = false;
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			params.leftMargin = sideMenuWidth;
			params.rightMargin = -sideMenuWidth;
			contentLayout.setLayoutParams(params);
			menuOpen = true;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Uses the stored section, so playback is stopped only when the camera section, 5, was the
		// last one shown; the stream view is reached through the fragment's mjpegView field.
		if (prefs.getInt("selection", selection) == 5) {
			MjpegView mjpegView = liveFragment.mjpegView;
			if (mjpegView != null) {
				mjpegView.stopPlayback();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sessionHandler.onPageDestroyed();
	}

	@Override
	public void onStart() {
		super.onStart();
		isVisible = true;
		// Marks this page as current; each activity's onStop compares against this value.
		prefs.edit().putString("currentpage", "content").commit();
		sessionHandler.onPageStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		isVisible = false;
		Log.d("content onstop - "+prefs.getString("currentpage", "main"),"trigger");
		// When another page opens on top, its onStart runs before this onStop and overwrites
		// currentpage, so the session handler hears of a stop only when the app leaves from this
		// page.
		if (prefs.getString("currentpage", "main").equalsIgnoreCase("content")) {
			sessionHandler.onPageStopped();
		}
	}
}
