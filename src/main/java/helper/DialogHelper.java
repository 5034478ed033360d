package helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvedor.ingressmobile.R;

/**
 * Dialogs and the session of one page. A page that is stopped starts the session-timeout
 * countdown; a page that starts again cancels it. When the countdown runs out, or on sign-out, the
 * page ends with RESULT_OK, which each page below it turns into its own end.
 */
public class DialogHelper {

	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long SESSION_TIMEOUT = 5 * 60 * 1000;

	private Context context;
	private Activity activity;
	/**
	 * The handler belongs to the looper of the thread that builds the helper, and the timeout runs
	 * on that thread.
	 */
	private Handler sessionHandler = new Handler();
	private Runnable sessionTimeout = new Runnable() {
		@Override
		public void run() {
			finishSession();
		}
	};

	/**
	 * activity must be an Activity, or the cast fails here. context supplies the strings and
	 * system services.
	 */
	public DialogHelper(Context context, Context activity) {
		this.context = context;
		this.activity = (Activity) activity;
	}

	public void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.btn_ok), listener)
				.show();
	}

	/** Shows the server error: the timeout text, or the given message. */
	public void showServerError(boolean timeout, String message) {
		showAlertDialog(context.getString(R.string.error),
				timeout ? context.getString(R.string.timeout) : message, null);
	}

	public boolean isTablet() {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean checkPlayServices() {
		// Checks only whether a Firebase instance token exists yet.
		return FirebaseInstanceId.getInstance().getToken() != null;
	}

	public void onPageStopped() {
		// The old countdown is removed first, so only one is ever pending and each stop restarts
		// the full five minutes.
		sessionHandler.removeCallbacks(sessionTimeout);
		sessionHandler.postDelayed(sessionTimeout, SESSION_TIMEOUT);
	}

	public void onPageStarted() {
		sessionHandler.removeCallbacks(sessionTimeout);
	}

	public void onPageDestroyed() {
		// Cancelled here so a page that is already gone is not finished later.
		sessionHandler.removeCallbacks(sessionTimeout);
	}

	public void finishSession() {
		sessionHandler.removeCallbacks(sessionTimeout);
		// RESULT_OK marks the end of the session, and each page below ends itself when it receives
		// it.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
