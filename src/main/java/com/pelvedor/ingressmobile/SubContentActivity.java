/*
 * Shows one sub-screen fragment chosen by the launching intent, under a title taken from the same
 * intent, and returns a result to the caller. onCreate sets up the preferences and session
 * handler, binds the title and back button, then applies the intent, which picks the fragment.
 * Like ContentActivity it records itself as currentpage in shared preferences and forwards start,
 * stop and destroy to its DialogHelper.
 */
package com.pelvedor.ingressmobile;

import app.ui.EnrollUserFragment;
import app.ui.FilterFragment;
import app.ui.SubOptionThreeFragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import helper.DialogHelper;

public class SubContentActivity extends FragmentActivity {

	private SharedPreferences prefs;
	private DialogHelper sessionHandler;

	private Button backButton;
	private TextView titleView;

	private SubOptionThreeFragment thirdOptionFragment;
	private EnrollUserFragment enrollUserFragment;
	private Fragment currentFragment;

	private int selection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_subcontent);

		initState();
		bindViews();
		applyIntent(this.getIntent());
	}

	private void initState() {
		prefs = this.getSharedPreferences("IngressMobile", MODE_PRIVATE);
		sessionHandler = new DialogHelper(this, this);
	}

	private void bindViews() {
		titleView = (TextView) findViewById(R.id.tv_subcontent_title);

		backButton = (Button) findViewById(R.id.btn_subcontent_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The back button always returns RESULT_CANCELED, which ContentActivity ignores
				// for the filter request.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	private void applyIntent(Intent intent) {
		String title = intent.getStringExtra("title");
		// A missing title shows as an empty header instead of passing null to setText.
		if (title == null) {
			title = "";
		}
		titleView.setText(title);

		// An intent without a selection gives 0, which matches no case, so the frame stays empty.
		selection = intent.getIntExtra("selection", 0);

		showFragment();
	}

	/**
	 * Selections 1 to 3 show the filter, enroll user and third option fragments in the sub-content
	 * frame; currentFragment holds the one placed last.
	 */
	public void showFragment() {
		if (currentFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(currentFragment);
			currentFragment = null;
		}

		FragmentManager fm = getSupportFragmentManager();
		switch (selection) {
		case 1:
			FilterFragment filterFragment = new FilterFragment();
			fm.beginTransaction()
					.replace(R.id.frame_subcontent, filterFragment).commit();
			currentFragment = filterFragment;
			break;
		case 2:
			enrollUserFragment = new EnrollUserFragment();
			fm.beginTransaction().replace(R.id.frame_subcontent, enrollUserFragment).commit();
			currentFragment = enrollUserFragment;
			break;
		case 3:
			thirdOptionFragment = new SubOptionThreeFragment();
			fm.beginTransaction().replace(R.id.frame_subcontent, thirdOptionFragment).commit();
			currentFragment = thirdOptionFragment;
			break;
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
		// Marks this page as current, which makes ContentActivity's onStop skip its stop report
		// when this screen opens on top of it.
		prefs.edit().putString("currentpage", "subcontent").commit();
		sessionHandler.onPageStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("sub content onstop - "
				+ prefs.getString("currentpage", "main"), "trigger");
		// Stops are reported only if no other page has marked itself current since this one
		// started.
		if(prefs.getString("currentpage", "main").equalsIgnoreCase("subcontent")){
			sessionHandler.onPageStopped();
		}
	}
}
