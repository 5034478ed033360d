/*
 * Runs a sign-in screen that doubles as a server-settings screen: with the "isserver" extra set,
 * the same two fields take a host and port, and otherwise a username and password. Each network
 * step builds a ServerTask, which sends a prefixed message over a SocketClient on a new thread and
 * hands the reply back to the UI thread, where handleServerResponse uses the shared pendingAction
 * field to pick the next step. A sign-in goes through a login check, an optional confirm or
 * registration step, and then a login request whose JSON reply is stored in preferences. That
 * reply's connection string is decrypted, and MainActivity opens if a test database connection
 * succeeds. Server address, credentials, language texts and session counters are shared through
 * two SharedPreferences files.
 */
package com.pelvedor.ingressmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import helper.DialogHelper;

import com.pelvedor.ingressmobile.fcm.MyFirebaseMessagingService;
import com.pelvedor.ingressmobile.object.EncryptingWebView;
import com.pelvedor.ingressmobile.object.MySqlConnection;
import com.pelvedor.ingressmobile.object.SocketClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself can be posted to the handler as the 5-second no-reply
 * check started by sendLoginRequest.
 */
public class LoginActivity extends Activity implements Runnable {
	//<editor-fold desc="Variables">
	private Context context = LoginActivity.this;
	/**
	 * Holds server ip and port, the saved credentials, session counters and the database settings
	 * decoded by applyConnectionString.
	 */
	private SharedPreferences appPrefs;
	/**
	 * Key to text pairs read from the language CSV asset; cleared and refilled on every create by
	 * loadLanguageFile.
	 */
	private SharedPreferences languagePrefs;
	private DialogHelper dialogHelper;
	private SocketClient socketClient;
	private ProgressDialog progressDialog;
	/**
	 * Replaced by a new instance before each encrypt or decrypt call.
	 */
	private EncryptingWebView encryptedRequest;

	private LinearLayout usernameContainer;
	private LinearLayout passwordContainer;
	private EditText usernameInput;
	private EditText passwordInput;
	private TextView usernameLabel;
	private TextView passwordLabel;
	private ImageView usernameIcon;
	private ImageView passwordIcon;
	private Button loginButton;
	private Button serverButton;

	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private Handler handler = new Handler();  //for chained actions to check if server replies
	/**
	 * Mirrors the "firstlogin" preference, which stays true until a server connection has been
	 * confirmed; it decides whether back ends the process and whether server settings open on
	 * start.
	 */
	private boolean firstLogin = true;
	/**
	 * True when started with the "isserver" extra; switches labels, icons and inputs to host and
	 * port.
	 */
	private boolean isServer = false;
	/**
	 * Last encrypted login payload, sent again unchanged with the -491 and -492 messages so those
	 * steps carry the same credentials.
	 */
	private String encryptedLoginUrl;
	/**
	 * Reset to "" by sendLoginRequest and filled by the socket callback only while pendingAction
	 * is 4; run() treats it still being empty as no reply.
	 */
	private String response;
	/**
	 * Step whose reply is awaited (values listed in attemptLogin); set before each ServerTask
	 * starts, because the reply is routed by its value when it arrives.
	 */
	private int pendingAction;

	private String connectButtonText;
	private String signinButtonText;
	private String serverButtonText;
	private String backButtonText;
	private String okButtonText;
	private String noButtonText;
	private String confirmButtonText;
	private String usernameHint;
	private String passwordHint;
	private String dnsDescription;
	private String portDescription;
	private String errorTitle;
	private String successTitle;
	private String appName;
	private String versionOldMessage;
	private String lostConnectionMessage;
	private String serverNoResponseMessage;
	private String textfieldCheckMessage;
	private String noInternetMessage;
	private String loadingMessage;
	private String invalidInfoMessage;
	private String unknownErrorMessage;
	private String failedConnectMessage;

	private String successConnectMessage;
	private String socketErrorMessage;
	private String confirmNotificationMessage;
	private String failedNotificationMessage;
	private String overwriteUsernameMessage;
	private String overwriteDeviceMessage;
	private String wrongSqlStatusMessage;
	private String jsonErrorMessage;
	private String notSupportGcmMessage;
	//</editor-fold>

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A progress dialog from the step that opened the child activity may still be showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		switch (requestCode) {
			// Request 0 is the server-settings copy of this activity; it returns RESULT_OK only
			// after the user accepts a successful connection check, so this screen shows the
			// server button and switches back to login fields.
			case 0:
				if (resultCode == RESULT_OK) {
					serverButton.setVisibility(View.VISIBLE);
					isServer = false;
					updateFieldsForMode();
				}
				break;
			// Request 999 is MainActivity returning.
			case 999:
				//initialize preferences
				checkLastLogin();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// While first-time setup is still pending, back ends the whole process instead of
		// finishing, which also removes the login screen waiting on request 0 beneath it.
		if (!firstLogin) {
			finish();
		} else {
			System.exit(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initialize fills languagePrefs before loadLanguageStrings reads it, and
		// bindViews must run before updateButtonState touches the views.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		initialize(getIntent());
		loadLanguageStrings();
		bindViews();
		updateButtonState();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Stored each time the screen becomes visible.
		appPrefs.edit().putString("currentpage", "login").commit();
	}

	@Override
	public void run() {
		// Runs 5000 ms after sendLoginRequest posts it; a reply to the -450 request would have
		// made response non-empty, so nothing happens in that case, otherwise the user is told the
		// server did not reply and the socket is closed.
		if (response.isEmpty()) {
			progressDialog.dismiss();
			handler.removeCallbacks(this);
			dialogHelper.showAlertDialog(serverNoResponseMessage, versionOldMessage, null);
			socketClient.close();
		}
	}

	/**
	 * Decryption reports through a callback, so the preferences are written and the database test
	 * runs only after the result arrives; an empty result does nothing.
	 */
	private void applyConnectionString(String message) {
		encryptedRequest = new EncryptingWebView(context);
		encryptedRequest.decrypt(message, new EncryptingWebView.ResultCallback() {
			@Override
			public void onResult(String message) {
				if (!message.isEmpty()) {
					// Values are taken by position, not by key name: for "a='x';b='y'" the code
					// stores x as datasource and y as database; parts after the seventh are
					// ignored.
					String[] parts = message.split(";");
					for (int i = 0; i < parts.length; i++) {
						// The limit of 2 keeps any further '=' inside the value; each part needs
						// at least one '=' for values[1] to exist.
						String[] values = parts[i].split("=", 2);
						// Every single quote in the value is removed, not only those at the ends.
						values[1] = values[1].replaceAll("'", "");
						if (i == 0) {
							appPrefs.edit().putString("datasource", values[1]).commit();
						} else if (i == 1) {
							appPrefs.edit().putString("database", values[1]).commit();
						} else if (i == 2) {
							appPrefs.edit().putString("database_userid", values[1]).commit();
						} else if (i == 3) {
							appPrefs.edit().putString("database_password", values[1]).commit();
						} else if (i == 4) {
							appPrefs.edit().putString("database_port", values[1]).commit();
						} else if (i == 5) {
							appPrefs.edit().putString("database_allowuser", values[1]).commit();
						} else if (i == 6) {
							appPrefs.edit().putString("database_charset", values[1]).commit();
						}
					}
					// On failure testDatabaseConnection has already shown its own error dialog.
					if (testDatabaseConnection()) {
						openMainActivity();
					}
				}
			}
		});
	}

	/**
	 * Zero-pads a numeric version part to two digits so the parts can be joined and compared as
	 * one number: "0" gives "00", "7" gives "07", "12" stays "12", and "123" passes through as
	 * "123". A non-numeric part throws NumberFormatException.
	 */
	private String padVersionPart(String value) {
		if (Integer.parseInt(value) == 0) {
			return "00";
		} else {
			int length = value.length();
			int number = Integer.parseInt(value);
			return length < 2 ? "0" + number : String.valueOf(number);
		}
	}

	/**
	 * Returns the session values to their starting state, with selection at -1, every counter at 0
	 * and both dates empty; commit writes them before the next step reads them.
	 */
	private void resetPreferences() {
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putInt("selection", -1);
		editor.putInt("priority", 0);
		editor.putInt("user", 0);
		editor.putInt("userid", 0);
		editor.putInt("userlistsize", 0);
		editor.putInt("deptlistsize", 0);
		editor.putInt("device", 0);
		editor.putInt("serialno", 0);
		editor.putInt("eventlog_count", 0);
		editor.putInt("devicelistsize", 0);
		editor.putInt("controller_topid", 0);
		editor.putInt("device_topid", 0);
		editor.putString("startdate", "");
		editor.putString("enddate", "");
		editor.commit();
	}

	/**
	 * Runs one request on a worker thread; ip, port and message must be set before the thread
	 * starts.
	 */
	private class ServerTask implements Runnable {
		public String ip;
		public int port;
		public String message;

		@Override
		public void run() {
			Log.d("ip - " + ip + ": " + String.valueOf(port), message);
			socketClient = new SocketClient(ip, port, message, new SocketClient.MessageCallback() {
				@Override
				public void onMessage(final String result) {
					// The callback may arrive off the main thread, while dialogs and the routing
					// state must be touched on it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only the -450 reply is recorded for the timeout check, so run()
							// finds response non-empty.
							if (pendingAction == 4) {
								response = result;
								handler.removeCallbacks(this);
							}
							// Checked in this order: an exact "timeout" in any case first, then
							// the substrings "error", "socket" and "old". A reply containing
							// several of these words takes the first branch that matches, and any
							// other reply goes on to handleServerResponse.
							if (result.equalsIgnoreCase("timeout")) {
								progressDialog.dismiss();
								dialogHelper.showServerError(true, "");
							} else if (result.contains("error")) {
								progressDialog.dismiss();
								dialogHelper.showServerError(false, result);
							} else if (result.contains("socket")) {
								progressDialog.dismiss();
								dialogHelper.showAlertDialog(lostConnectionMessage, socketErrorMessage, null);
							} else if (result.contains("old")) {
								progressDialog.dismiss();
								dialogHelper.showServerError(false, versionOldMessage);
							} else {
								handleServerResponse(result);
							}
						}
					});
				}
			});
			socketClient.connect();
			// handleServerResponse has no case for step 5, so any reply to the last-login message
			// is ignored and the client is closed once connect() returns.
			if (pendingAction == 5) {
				socketClient.close();
			}
		}
	}



	//<editor-fold desc="Main Functions">
	private void checkLastLogin() {
		// reset preferences
		resetPreferences();
		// Server Task
		pendingAction = 5;
		// Sends the stored last login id to the server after MainActivity returns; the session
		// preferences are reset first.
		ServerTask server = new ServerTask();
		server.ip = appPrefs.getString("ip", "");
		// An empty or non-numeric stored port throws NumberFormatException here.
		server.port = Integer.parseInt(appPrefs.getString("port", ""));
		server.message = "-451" + appPrefs.getString("lastloginid", "");
		Thread serverThread = new Thread(server);
		serverThread.start(); // Make the server to send message
	}

	private void openMainActivity() {
		// Saves the fields exactly as typed, untrimmed, so updateFieldsForMode refills them next
		// time, and clears the sign-out flag before opening MainActivity with request 999.
		progressDialog.dismiss();
		// store login details
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putString("username", usernameInput.getText().toString());
		editor.putString("password", passwordInput.getText().toString());
		editor.putBoolean("issignout", false);
		editor.commit();
		Intent i = new Intent(context, MainActivity.class);
		startActivityForResult(i, 999);
	}

	/**
	 * Each case either returns after starting the next step or breaks with errorMessage set, so
	 * the single showErrorDialog at the end handles every failure; errorMessage starts as the
	 * unknown-error text.
	 */
	private void handleServerResponse(String result) {
		String errorMessage = unknownErrorMessage;
		Log.d("return", result);
		switch (pendingAction) {
			case 0:
				// Only the exact reply "8" to the "-997" check counts as success.
				if (result.equals("8")) {
					//establish connection
					progressDialog.dismiss();
					new AlertDialog.Builder(context)
							.setTitle(successTitle)
							.setMessage(successConnectMessage)
							.setPositiveButton(okButtonText,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Accepting the dialog saves the two fields as ip and
											// port and ends first-time setup, then returns
											// RESULT_OK to request 0 of the parent screen.
											SharedPreferences.Editor editor = appPrefs.edit();
											editor.putBoolean("firstlogin", false);
											editor.putString("ip", usernameInput.getText().toString());
											editor.putString("port", passwordInput.getText().toString());
											editor.commit();

											LoginActivity.this.setResult(RESULT_OK, null);
											finish();
										}
									}).show();
					return;
				} else {
					errorMessage = failedConnectMessage;
				}
				break;
			case 1:
				// The reply is parsed as an integer; a reply that is neither numeric nor caught by
				// the word checks in ServerTask throws NumberFormatException.
				switch (Integer.parseInt(result)) {
					case 11:
						errorMessage = invalidInfoMessage;
						break;
					case 12:
						// asks user confirm do overwrite previous login username
						showConfirmDialog(confirmNotificationMessage);
						return;
					case 16:
						// continue sending login
						sendLoginRequest();
						return;
					default:
						errorMessage = unknownErrorMessage;
						break;
				}
				break;
			// Replies to the registration message (-491): 14 and 15 ask for confirmation, which
			// leads to the -492 message, and 16 proceeds to the login request.
			case 2:
				switch (Integer.parseInt(result)) {
					case 11:
						errorMessage = invalidInfoMessage;
						break;
					case 13:
						errorMessage = failedNotificationMessage;
						break;
					case 14:
						// checking overwrite username logged in status, asks user confirm
						showConfirmDialog(overwriteUsernameMessage);
						return;
					case 15:
						// checking overwrite device connect status, asks user confirm
						showConfirmDialog(overwriteDeviceMessage);
						return;
					case 16:
						// continue sending login
						sendLoginRequest();
						return;
					default:
						errorMessage = unknownErrorMessage;
						break;
				}
				break;
			// Replies to the confirmation message (-492) offer no further confirm step.
			case 3:
				switch (Integer.parseInt(result)) {
					case 11:
						errorMessage = invalidInfoMessage;
						break;
					case 13:
						errorMessage = failedNotificationMessage;
						break;
					case 16:
						// continue sending login
						sendLoginRequest();
						return;
					default:
						errorMessage = unknownErrorMessage;
						break;
				}
				break;
			case 4:
				try {
					// Expects Status, LastLoginID, DatabaseType and ConnectionString, with
					// ServerVersion optional; a missing key makes getString or getBoolean throw
					// JSONException, which is reported below.
					JSONObject serverJsonObj = new JSONObject(result);
					boolean connectStatus = serverJsonObj.getBoolean("Status");
					if (connectStatus) {
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.putString("lastloginid", serverJsonObj.getString("LastLoginID"));
						editor.putString("databasetype", serverJsonObj.getString("DatabaseType"));

						if (serverJsonObj.has("ServerVersion")){
							String[] versionParts = serverJsonObj.getString("ServerVersion").split("\\.");
							String major = padVersionPart(versionParts[0]);
							String minor = padVersionPart(versionParts[1]);
							String update = padVersionPart(versionParts[2]);
							String revision = padVersionPart(versionParts[3]);
							Log.d("ServerVersion", serverJsonObj.getString("ServerVersion") + " , " + (major + minor + update + revision));
							// 3.1.1.0 or newer, two digits a part
							if (Integer.parseInt(major + minor + update + revision) >= 3010100 &&
									serverJsonObj.getString("DatabaseType").equalsIgnoreCase("mysql")) {
								editor.putBoolean("isdooraccess", true);
							} else {
								editor.putBoolean("isdooraccess", false);
							}
						}

						// Committed before decryption starts, so lastloginid and the version flag
						// are saved even if the database test later fails.
						editor.commit();

						applyConnectionString(serverJsonObj.getString("ConnectionString"));
						Log.d("LastLoginID", serverJsonObj.getString("LastLoginID"));
						return;
					} else {
						// simply display unable to connect database
						errorMessage = wrongSqlStatusMessage;
						showErrorDialog(errorMessage);
						return;
					}
				} catch (JSONException e) {
					String error = e.getMessage();
					// getMessage can be null, so a fixed placeholder text is appended instead.
					if (error == null) error = "null message";
					errorMessage = jsonErrorMessage + error;
				}
				break;
			default:
				// nothing to handle for other actions
				return;
		}
		showErrorDialog(errorMessage);
	}

	/**
	 * Asks the user to approve the next step. The positive button goes from step 1 (reply 12) to
	 * registration, or from any other step (replies 14 or 15) to the -492 message with the same
	 * encrypted payload. The negative button only closes the dialog and leaves pendingAction as it
	 * is.
	 */
	private void showConfirmDialog(String message) {
		progressDialog.dismiss();
		new AlertDialog.Builder(context)
				.setTitle(appName)
				.setMessage(message)
				.setPositiveButton(confirmButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (pendingAction == 1) {
									// requesting register gcm
									pendingAction = 2;
									requestRegistration();
								} else {
									// else asks user confirm checking to continue
									pendingAction = 3;
									ServerTask server = new ServerTask();
									server.ip = appPrefs.getString("ip", "");
									server.port = Integer.parseInt(appPrefs.getString("port", ""));
									server.message = "-492" + encryptedLoginUrl;
									Thread serverThread = new Thread(server);
									serverThread.start(); // Make the server to send
									progressDialog = ProgressDialog.show(context, "",
											loadingMessage);
									progressDialog.show();
								}
							}
						})
				.setNegativeButton(noButtonText, null)
				.show();
	}

	/**
	 * Also called from testDatabaseConnection, with progressDialog expected to exist by then.
	 */
	private void showErrorDialog(String message){
		progressDialog.dismiss();
		new AlertDialog.Builder(context)
				.setTitle(errorTitle)
				.setMessage(message)
				.setPositiveButton(okButtonText, null)
				.show();
	}
	//</editor-fold>

	//<editor-fold desc="Sub Functions">
	private void initialize(Intent intent) {
		// Both files use private mode; the second holds only language texts.
		appPrefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
		languagePrefs = context.getSharedPreferences("IngressMobile_Language", Context.MODE_PRIVATE);

		// A fresh install has no stored value, so it starts in first-time setup.
		firstLogin = appPrefs.getBoolean("firstlogin", true);
		// Without extras the screen starts in login mode.
		Bundle extras = intent.getExtras();
		if (extras == null) {
			isServer = false;
		} else {
			isServer = extras.getBoolean("isserver");
		}

		dialogHelper = new DialogHelper(context, this);
		encryptedRequest = new EncryptingWebView(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.
				SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Session values are reset on every create, before the language file loads and the
		// messaging service starts.
		resetPreferences();
		loadLanguageFile();
		startMessagingService();
	}

	private void bindViews() {
		usernameContainer = (LinearLayout) findViewById(R.id.v_login_username);
		usernameLabel = (TextView) findViewById(R.id.tv_login_username);
		usernameIcon = (ImageView) findViewById(R.id.img_login_username);
		usernameInput = (EditText) findViewById(R.id.et_login_username);
		// The container background follows focus, swapping between the selected and plain
		// text-field drawables.
		usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				usernameContainer.setBackgroundResource(hasFocus ? R.drawable.textfield_selected : R.drawable.textfield);
			}
		});

		passwordContainer = (LinearLayout) findViewById(R.id.v_login_password);
		passwordLabel = (TextView) findViewById(R.id.tv_login_password);
		passwordIcon = (ImageView) findViewById(R.id.img_login_password);
		passwordInput = (EditText) findViewById(R.id.et_login_password);
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passwordContainer.setBackgroundResource(hasFocus ? R.drawable.textfield_selected : R.drawable.textfield);
			}
		});

		// The username box starts highlighted to match the initial focus look.
		usernameContainer.setBackgroundResource(R.drawable.textfield_selected);
		loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		serverButton = (Button) findViewById(R.id.btn_server);
		serverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In server mode the button acts as back: finishing without setResult sends the
				// parent RESULT_CANCELED, so its request-0 case only dismisses the progress
				// dialog.
				if (isServer) {
					finish();
				} else {
					// Opens a second copy of this screen in server mode; its result returns
					// through request code 0.
					Intent i = new Intent(context, LoginActivity.class);
					Bundle extras = new Bundle();
					extras.putBoolean("isserver", true);
					i.putExtras(extras);
					startActivityForResult(i, 0);
				}
			}
		});
	}

	/**
	 * Scans the running services for an exact class-name match and returns the first match's
	 * component, or null when none matches or the list is empty.
	 */
	public static ComponentName isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);

		if (serviceList.size() <= 0) {
			return null;
		}

		for (int i = 0; i < serviceList.size(); i++) {
			ComponentName serviceName = serviceList.get(i).service;

			if (serviceName.getClassName().equals(className)) {
				return serviceName;
			}
		}

		return null;
	}

	/**
	 * Clearing first keeps keys from a previously chosen language from surviving; the file name
	 * comes from the "language" preference, e.g. "lang-en.csv" by default.
	 */
	private void loadLanguageFile() {
		languagePrefs.edit().clear().commit();
		List<String> stringArray = new ArrayList<String>();
		AssetManager manager = context.getAssets();
		String fileName = "lang-" + appPrefs.getString("language", "en") + ".csv";
		try {
			InputStream inputStream = manager.open(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

			//skip first row
			String line = reader.readLine();
			// Reading starts after the header row that readLine above consumed.
			while ((line = reader.readLine()) != null) {
				stringArray.add(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < stringArray.size(); i++) {
			// Each row is split on "|||": "connect|||Connect" stores key "connect" with value
			// "Connect". A row without the separator has no parts[1] and throws
			// ArrayIndexOutOfBoundsException.
			String[] parts = stringArray.get(i).split("\\|\\|\\|");
			languagePrefs.edit().putString(parts[0], parts[1]).commit();
		}
	}
	
	private void loadLanguageStrings() {
		// Translatable texts use the language key with the bundled resource as default; the
		// message texts from appName on are read only from resources.
		connectButtonText = languagePrefs.getString("connect", getResources().getString(R.string.btn_connect));
		signinButtonText = languagePrefs.getString("signin", getResources().getString(R.string.btn_signin));
		serverButtonText = languagePrefs.getString("server", getResources().getString(R.string.btn_server));
		backButtonText = languagePrefs.getString("back", getResources().getString(R.string.btn_back));
		okButtonText = languagePrefs.getString("ok", getResources().getString(R.string.btn_ok));
		noButtonText = languagePrefs.getString("no", getResources().getString(R.string.btn_no));
		languagePrefs.getString("btn_tryagain", getResources().getString(R.string.btn_tryagain));
		confirmButtonText = languagePrefs.getString("confirm", getResources().getString(R.string.btn_confirm));
		usernameHint = languagePrefs.getString("username", getResources().getString(R.string.hint_username));
		passwordHint = languagePrefs.getString("password", getResources().getString(R.string.hint_password));
		dnsDescription = languagePrefs.getString("dns_desc", getResources().getString(R.string.desc_dns));
		portDescription = languagePrefs.getString("port_desc", getResources().getString(R.string.desc_port));
		errorTitle = languagePrefs.getString("error", getResources().getString(R.string.error));
		successTitle = languagePrefs.getString("success", getResources().getString(R.string.success));
		appName = getResources().getString(R.string.app_name);
		textfieldCheckMessage = languagePrefs.getString("textfield_check", getResources().getString(R.string.textfield_check));
		noInternetMessage = languagePrefs.getString("conn_nointernet_error", getResources().getString(R.string.conn_nointernet_error));
		loadingMessage = getResources().getString(R.string.msgloading);
		invalidInfoMessage = getResources().getString(R.string.msginvalidinfo);
		unknownErrorMessage = getResources().getString(R.string.msgunknownerror);
		failedConnectMessage = getResources().getString(R.string.msgfailedconnect);
		successConnectMessage = getResources().getString(R.string.msgsuccessconnect);
		versionOldMessage = getResources().getString(R.string.msgversionold);
		failedNotificationMessage = getResources().getString(R.string.msgfailednotification);
		getResources().getString(R.string.msgsuccessnotification);
		overwriteUsernameMessage = getResources().getString(R.string.msgaoverwriteusername);
		overwriteDeviceMessage = getResources().getString(R.string.msgaoverwritedevice);
		wrongSqlStatusMessage = getResources().getString(R.string.msgwrongsqlstatus);
		jsonErrorMessage = getResources().getString(R.string.msgjsonerror);
		notSupportGcmMessage = getResources().getString(R.string.msgnotsupportgcm);
		socketErrorMessage = getResources().getString(R.string.conn_socket_error);
		confirmNotificationMessage = getResources().getString(R.string.msgconfirmnotification);
		lostConnectionMessage = getResources().getString(R.string.lostservercon);
		serverNoResponseMessage = getResources().getString(R.string.servernoresponse);
	}

	private void updateButtonState() {
		// On first launch the login-mode screen immediately opens its server-settings copy with
		// request 0; that copy has isServer set, so it does not open another.
		if (firstLogin) {
			// first login: open the server settings first
			if (!isServer) {
				Intent intent = new Intent(this, LoginActivity.class);
				Bundle extras = new Bundle();
				extras.putBoolean("isserver", true);
				intent.putExtras(extras);
				startActivityForResult(intent, 0);
			}
		}

		updateFieldsForMode();
		// When offline, the login button is disabled and dimmed to half opacity, and the server
		// button keeps the visibility it has in the layout.
		if (!dialogHelper.isNetworkConnected()) {
			new AlertDialog.Builder(context)
					.setTitle(errorTitle)
					.setMessage(noInternetMessage)
					.setPositiveButton(okButtonText, null)
					.show();
			loginButton.setEnabled(false);
			loginButton.setAlpha(0.5f);
		} else {
			// Hidden during first-time setup and shown after it.
			serverButton.setVisibility(firstLogin ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Switches the two fields between host/port and username/password, prefilling each from its
	 * stored preference.
	 */
	private void updateFieldsForMode(){
		if (isServer) {
			usernameLabel.setText(dnsDescription);
			passwordLabel.setText(portDescription);
			serverButton.setText(backButtonText);
			loginButton.setText(connectButtonText);

			usernameIcon.setImageResource(R.drawable.ic_dns);
			passwordIcon.setImageResource(R.drawable.ic_port);
			usernameInput.setText(appPrefs.getString("ip", ""));
			usernameInput.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			passwordInput.setText(appPrefs.getString("port", ""));
			// Numeric entry for the port, which attemptLogin parses with Integer.parseInt.
			passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			usernameLabel.setText(usernameHint);
			passwordLabel.setText(passwordHint);
			serverButton.setText(serverButtonText);
			loginButton.setText(signinButtonText);

			usernameIcon.setImageResource(R.drawable.ic_loginuser);
			passwordIcon.setImageResource(R.drawable.ic_loginkey);
			usernameInput.setText(appPrefs.getString("username", ""));
			usernameInput.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
			passwordInput.setText(appPrefs.getString("password", ""));
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	private void attemptLogin() {
		// pendingAction values:
		// 0 - checking the server connection
		// 1 - login check (-490)
		// 2 - registration check (-491)
		// 3 - overwrite confirmation (-492)
		// 4 - login request, returns the last login id (-450)
		// 5 - checking the last login (-451)

		boolean cancel = false;
		// Both fields are checked before acting, so both can show an error at once.
		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();

		// Check for a valid input
		if (TextUtils.isEmpty(username)) {
			usernameInput.setError(textfieldCheckMessage);
			cancel = true;
		}

		if (TextUtils.isEmpty(password)) {
			passwordInput.setError(textfieldCheckMessage);
			cancel = true;
		}

		// check internet connection
		if (!dialogHelper.isNetworkConnected()) {
			new AlertDialog.Builder(context)
					.setTitle(errorTitle)
					.setMessage(noInternetMessage)
					.setPositiveButton(okButtonText, null)
					.show();
			return;
		}

		// Invalid input clears both fields and returns focus to the username.
		if (cancel) {
			// There was an error; don't attempt login and cancel the focus
			usernameInput.requestFocus();
			usernameInput.setText("");
			passwordInput.setText("");
		} else {
			if (isServer) { // trying to connect to server
				// dismiss keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

				// Set before the thread starts so the reply is routed to case 0.
				pendingAction = 0;

				// Server Task
				ServerTask server = new ServerTask();
				server.ip = usernameInput.getText().toString().trim();
				server.port = Integer.parseInt(passwordInput.getText().toString().trim());
				// The reply to this message is checked for the exact value "8" in
				// handleServerResponse case 0.
				server.message = "-997";
				Thread serverThread = new Thread(server);
				serverThread.start(); // Make the server to send message

				progressDialog = ProgressDialog.show(context, "", loadingMessage);
				progressDialog.show();
			} else { // trying to login to main page
				pendingAction = 1;
				// Preferences are read again because the server-settings screen may have changed
				// ip and port.
				appPrefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
				Log.d("ip - " + appPrefs.getString("ip", ""), "port" + appPrefs.getString("port", ""));

				// get regid
				String regid = FirebaseInstanceId.getInstance().getToken();
				Log.e("regid", regid);
				// Builds "username|password|token|android" from trimmed fields, using the token
				// fetched just above, whereas sendLoginRequest uses the stored "regid" preference.
				String encodedString = usernameInput.getText().toString().trim() + "|" +
						passwordInput.getText().toString().trim() + "|" +
						regid + "|android";

				encryptedRequest = new EncryptingWebView(context);
				// Encryption is asynchronous; the -490 message and the progress dialog start only
				// inside the callback.
				encryptedRequest.encrypt(encodedString, new EncryptingWebView.ResultCallback() {
					@Override
					public void onResult(String message) {
						Log.d("login encrypted url", message);
						encryptedLoginUrl = message;

						// Server Task
						ServerTask server = new ServerTask();
						server.ip = appPrefs.getString("ip", "");
						server.port = Integer.parseInt(appPrefs.getString("port", ""));
						server.message = "-490" + encryptedLoginUrl;
						Thread serverThread = new Thread(server);
						serverThread.start(); // Make the server to send
						progressDialog = ProgressDialog
								.show(context, "", loadingMessage);
						progressDialog.show();
					}
				});
			}
		}
	}

	/**
	 * Builds "datasource/database" from the values applyConnectionString stored, e.g. "host" and
	 * "db" give "host/db", then tries a connection with the stored user and password. A non-empty
	 * connect error shows a dialog that names the current ip/port and the data source. An
	 * exception dismisses the progress dialog, shows its reason and leaves the result false.
	 */
	private boolean testDatabaseConnection() {
		boolean isConnected = false;
		appPrefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
		String connectionString = appPrefs.getString("datasource", "") + "/" +
				appPrefs.getString("database", "");
		MySqlConnection con = null;
		try {
			con = new MySqlConnection(connectionString, appPrefs.getString("database_userid", ""),
					appPrefs.getString("database_password", ""));
			isConnected = con.isConnected();
			String error = con.getConnectError();
			if (!error.isEmpty()) {
				String connection = appPrefs.getString("ip", "") + "/"
						+ appPrefs.getString("port", "");
				String errorMsg = "Communication link failure. \n" +
						"Current Connection: " + connection + "\n" +
						"Data source: " + connectionString + ". \n" +
						"Reason - " + error;
				showErrorDialog(errorMsg);
			}
		} catch (Exception e) {
			progressDialog.dismiss();
			String error = e.getMessage();
			if (error == null) error = "null message";
			String errorMsg = "Database Connection Error. " +
					"Data source: " + connectionString + ". \n" +
					"Reason - " + error;
			showErrorDialog(errorMsg);
		} finally {
			// Any connection that was created is disconnected, whether or not the test succeeded.
			if (con != null) {
				con.disconnect();
			}
		}

		return isConnected;
	}

	private void sendLoginRequest() {
		progressDialog.dismiss();
		// The reply slot is cleared and run() is scheduled before pendingAction changes and before
		// encryption starts, so the 5000 ms also covers the encryption time.
		response = "";
		handler.postDelayed(this, 5000);
		pendingAction = 4;

		// Uses the stored registration id, which stays empty unless requestRegistration has stored
		// one.
		String regid = appPrefs.getString("regid", "");
		String encodedString = usernameInput.getText().toString().trim() + "|" +
				passwordInput.getText().toString().trim() + "|" +
				regid + "|android";
		encryptedRequest = new EncryptingWebView(context);
		encryptedRequest.encrypt(encodedString, new EncryptingWebView.ResultCallback() {
			@Override
			public void onResult(String message) {
				Log.d("login encrypted url", message);
				encryptedLoginUrl = message;

				// Server Task
				ServerTask server = new ServerTask();
				server.ip = appPrefs.getString("ip", "");
				server.port = Integer.parseInt(appPrefs.getString("port", ""));
				server.message = "-450" + encryptedLoginUrl;
				Thread serverThread = new Thread(server);
				serverThread.start(); // Make the server to send
				progressDialog = ProgressDialog
						.show(context, "", loadingMessage);
				progressDialog.show();
			}
		});
	}

	/**
	 * With no stored id, a token is fetched only if the helper reports Play Services available; it
	 * is stored with apply and the method calls itself again to reach the sending branch.
	 * Otherwise the user is told notifications are unsupported.
	 */
	private void requestRegistration() {
		progressDialog.dismiss();
		String regid = appPrefs.getString("regid", "");
		if (regid.equals("")) {
			if (dialogHelper.checkPlayServices()) {
				String regId = FirebaseInstanceId.getInstance().getToken();
				appPrefs.edit().putString("regid", regId).apply();
				// with the id stored, send the registration request
				requestRegistration();
			} else {
				new AlertDialog.Builder(context)
						.setTitle(errorTitle)
						.setMessage(notSupportGcmMessage)
						.setPositiveButton(okButtonText, null)
						.show();
			}
		} else {
			// check again
			// Server Task
			ServerTask server = new ServerTask();
			server.ip = appPrefs.getString("ip", "");
			server.port = Integer.parseInt(appPrefs.getString("port", ""));
			// Resends the payload encrypted for -490 with the registration prefix; pendingAction
			// is already 2, so the reply goes to case 2.
			server.message = "-491" + encryptedLoginUrl;
			Thread serverThread = new Thread(server);
			serverThread.start(); // Make the server to send
			progressDialog = ProgressDialog.show(context, "", loadingMessage);
			progressDialog.show();
		}
	}

	private void startMessagingService() {
		// The service is started only when no running service matches its class name; a token
		// fetch is triggered first.
		if (isServiceRunning(this, "com.pelvedor.ingressmobile.fcm.MyFirebaseMessagingService") == null) {
			FirebaseInstanceId.getInstance().getToken();
			startService(new Intent(this, MyFirebaseMessagingService.class));
		}
	}
	//</editor-fold>
}
