/*
 * Enrols a fingerprint by taking one of the devices on the door id saved in preferences, a finger
 * from 0 to 9 and a numeric user ID. onCreateView sets up services and strings, binds the views
 * and fills both spinners, the device spinner from the local device table. Pressing enroll checks
 * the ID and asks for confirmation, then joins ID, finger index and device id with "|", passes
 * that through EncryptingWebView and sends the result after a fixed prefix over a socket on a new
 * thread. The reply is posted to the UI thread, where it closes the progress dialog and either
 * reports an error or clears the ID field.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.Device;
import com.pelvedor.ingressmobile.object.EncryptingWebView;
import com.pelvedor.ingressmobile.object.IngressDbHelper;
import com.pelvedor.ingressmobile.object.SocketClient;

import helper.DialogHelper;
import adapter.CameraSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The spinner touch listeners only recolour fields and return false, so the spinners still handle
 * the touch themselves.
 */
@SuppressLint("ClickableViewAccessibility")
public class EnrollUserFragment extends Fragment {
    private View rootView;
    /**
     * Filled once by loadDevices; the device spinner's positions index into it when the command is
     * built.
     */
    private List<Device> devices;
    private Spinner deviceSpinner, fingerSpinner;
    private FrameLayout deviceLayout, fingerLayout;
    private LinearLayout userIdLayout;
    private EditText userIdField;
    private ProgressBar progressBar;
    private Button enrollButton;
    private Context context;
    private SocketClient tcpClient;
    private String okLabel, confirmLabel, loadingMessage, cancelLabel,
            sentMessage, confirmMessage, oneMinuteMessage;

    private SharedPreferences prefs;
    private DialogHelper progressHandler;
    private IngressDbHelper dbHelper;
    /**
     * Created in the encryption callback before the request thread starts, and dismissed in the
     * reply callback.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is taken only on the first creation and kept after that.
        if (context == null) {
            context = getActivity();
        }

        rootView = inflater.inflate(R.layout.fragment_enrolluser, container, false);

        // initServices must come first because loadDevices reads prefs and the db helper, and
        // bindViews must precede initFingerSpinner because the spinners and highlight layouts are
        // used there.
        initServices();
        loadStrings();
        bindViews();
        initFingerSpinner();

        return rootView;
    }


    /**
     * Clears the ID; the reply text itself is not inspected.
     */
    private void onEnrollSent(String message) {
        userIdField.setText("");
        // Moves the highlight back to the ID field, ready for the next entry.
        highlightField(4);

        Toast.makeText(context, sentMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears all highlights, loads the door's devices, then fills the finger spinner with labels
     * such as "3 - Left Index", whose position equals the finger number later sent.
     */
    private void initFingerSpinner() {
        highlightField(0);
        devices = new ArrayList<>();
        loadDevices();

        // Init finger spinner
        String[] fingers = new String[10];
        // Ten entries, 0 to 9, matching the cases of fingerName, so every label gets a name.
        for (int i = 0; i < 10; i++) {
            fingers[i] = String.valueOf(i) + " - " + fingerName(i);
        }

        CameraSpinnerAdapter fingerAdapter = new CameraSpinnerAdapter(context, fingers);
        fingerSpinner.setAdapter(fingerAdapter);
        fingerSpinner.setVisibility(View.VISIBLE);
    }

    private void loadStrings() {
        okLabel = getResources().getString(R.string.btn_ok);
        confirmLabel = getResources().getString(R.string.btn_confirm);
        loadingMessage = getResources().getString(R.string.msgloading);
        cancelLabel = getResources().getString(R.string.btn_cancel);
        sentMessage = getResources().getString(R.string.enrollrequestsent);
        confirmMessage = getResources().getString(R.string.confirmenroll);
        oneMinuteMessage = getResources().getString(R.string.enrolloneminute);
    }

    private void initServices() {
        prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        progressHandler = new DialogHelper(context, getActivity());
        dbHelper = new IngressDbHelper(context);
        // Keeps the soft keyboard hidden when the screen opens, until the user focuses the ID
        // field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void bindViews() {
        deviceLayout = (FrameLayout) rootView.findViewById(R.id.v_enroll_device);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_enroll_device);
        deviceSpinner = (Spinner) rootView.findViewById(R.id.spin_enroll_device);
        // Returning false lets the spinner still open after the highlight moves.
        deviceSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightField(1);
                return false;
            }
        });

        fingerLayout = (FrameLayout) rootView.findViewById(R.id.v_enroll_finger);
        fingerSpinner = (Spinner) rootView.findViewById(R.id.spin_enroll_finger);
        fingerSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                highlightField(2);
                return false;
            }
        });

        userIdLayout = (LinearLayout) rootView.findViewById(R.id.v_enroll_userid);
        userIdField = (EditText) rootView.findViewById(R.id.et_enroll_userid);
        userIdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) highlightField(4);
            }
        });

        userIdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                highlightField(4);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Numeric keyboard only; validateUserId itself checks just for emptiness.
        userIdField.setInputType(InputType.TYPE_CLASS_NUMBER);

        enrollButton = (Button) rootView.findViewById(R.id.btn_enrolluser);
        enrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A door without devices leaves nothing to enrol on.
                if (validateUserId() && !devices.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(userIdField.getWindowToken(), 0);

                    new AlertDialog.Builder(context)
                            .setTitle(confirmLabel)
                            .setMessage(confirmMessage + " " + fingerName(fingerSpinner.getSelectedItemPosition()) + " " + oneMinuteMessage)
                            .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Body is userId|finger|deviceId, e.g. "1234|3|7" for user
                                    // 1234, left index finger, device 7. The spinner position
                                    // indexes devices directly because the adapter names were
                                    // built from it in the same order.
                                    final String url = userIdField.getText().toString() + "|" + String.valueOf(fingerSpinner.getSelectedItemPosition())
                                            + "|" + devices.get(deviceSpinner.getSelectedItemPosition()).deviceId;

                                    Log.d("enroll encrypted url ", url);

                                    // Encrypt command
                                    EncryptingWebView webView = new EncryptingWebView(context);
                                    webView.encrypt(url, new EncryptingWebView.ResultCallback() {
                                        @Override
                                        public void onResult(String result) {
                                            Log.d("enroll encrypted msg ", result);

                                            progressDialog = ProgressDialog.show(context, "", loadingMessage);
                                            progressDialog.show();

                                            EnrollRequestTask enrollRequest = new EnrollRequestTask();
                                            enrollRequest.ip = prefs.getString("ip", "");
                                            // The port is stored as a string and must parse as an
                                            // int; parseInt throws NumberFormatException
                                            // otherwise.
                                            enrollRequest.port = Integer.parseInt(prefs.getString("port", ""));
                                            // The encrypted text follows the fixed prefix with no
                                            // separator.
                                            enrollRequest.command = "-520" + result;
                                            new Thread(enrollRequest).start();
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(cancelLabel, null)
                            .show();
                }
            }
        });
    }

    /**
     * Reads the devices whose doorid equals the id saved by the door list; DISTINCT over id and
     * name gives one entry per device. The database is opened and closed within this call.
     */
    private void loadDevices() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor c = database.rawQuery("SELECT DISTINCT deviceid, devicename" +
                " FROM device WHERE doorid = ?", new String[]{prefs.getString("selecteddoorid", "")});

        c.moveToFirst();
        while (!c.isAfterLast()) {
            Device device = new Device();
            device.deviceId = c.getString(c.getColumnIndex("deviceid"));
            device.deviceName = c.getString(c.getColumnIndex("devicename"));
            devices.add(device);

            c.moveToNext();
        }

        c.close();
        database.close();

        // Init device spinner
        if (devices.size() > 0) {
            String[] deviceNames = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                deviceNames[i] = devices.get(i).deviceName;
            }

            CameraSpinnerAdapter deviceAdapter = new CameraSpinnerAdapter(context, deviceNames);
            deviceSpinner.setAdapter(deviceAdapter);
            deviceSpinner.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private boolean validateUserId() {
        boolean check = true;
        View focusView = null;

        if (TextUtils.isEmpty(userIdField.getText().toString())) {
            userIdField.setError(getString(R.string.textfield_check));
            focusView = userIdField;
            check = false;
        }

        // focusView is set whenever check is false, so focus moves to the field showing the error.
        if (!check) focusView.requestFocus();

        return check;
    }

    /**
     * Resets all three backgrounds, then marks one: 1 for device, 2 for finger, 4 for user ID; any
     * other value, such as 0, leaves none marked.
     */
    private void highlightField(int widgetID) {
        deviceLayout.setBackgroundResource(R.drawable.textfield);
        fingerLayout.setBackgroundResource(R.drawable.textfield);
        userIdLayout.setBackgroundResource(R.drawable.textfield);

        switch (widgetID) {
            case 1:
                deviceLayout.setBackgroundResource(R.drawable.textfield_selected);
                break;
            case 2:
                fingerLayout.setBackgroundResource(R.drawable.textfield_selected);
                break;
            case 4:
                userIdLayout.setBackgroundResource(R.drawable.textfield_selected);
                break;
        }
    }

    /**
     * Maps 0 to 9 from left pinky through to right pinky; any other number gives an empty string.
     * The same index is the spinner position and the finger value in the command.
     */
    private String fingerName(int fingerNo) {
        String fingerName = "";
        switch (fingerNo) {
            case 0:
                fingerName = "Left Pinky";
                break;
            case 1:
                fingerName = "Left Ring";
                break;
            case 2:
                fingerName = "Left Middle";
                break;
            case 3:
                fingerName = "Left Index";
                break;
            case 4:
                fingerName = "Left Thumb";
                break;
            case 5:
                fingerName = "Right Thumb";
                break;
            case 6:
                fingerName = "Right Index";
                break;
            case 7:
                fingerName = "Right Middle";
                break;
            case 8:
                fingerName = "Right Ring";
                break;
            case 9:
                fingerName = "Right Pinky";
                break;
        }

        return fingerName;
    }

    /**
     * The caller sets ip, port and command before starting the thread; run builds a SocketClient
     * with a reply callback and connects.
     */
    private class EnrollRequestTask implements Runnable {
        public String ip;
        public int port;
        public String command;

        @Override
        public void run() {
            Log.d("Enroll user, ip - " + ip + ": " + String.valueOf(port), command);
            // Kept in the fragment field, so each new enrolment replaces the reference to the
            // previous client.
            tcpClient = new SocketClient(ip, port, command, new SocketClient.MessageCallback() {
                @Override
                public void onMessage(final String message) {
                    // A reply after the fragment is detached has no screen to show on.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    // Dialogs and views may only be changed on the UI thread, so the reply is
                    // handled there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any reply ends the wait, an error as well as a success.
                            progressDialog.dismiss();
                            // A null message only closes the dialog. "timeout" in any case goes to
                            // showServerError with true, text containing lowercase "error" goes
                            // with false and the text, and anything else counts as sent.
                            if (message != null) {
                                Log.d("messageReceived", message);

                                if (message.equalsIgnoreCase("timeout")) {
                                    progressHandler.showServerError(true, "");
                                } else if (message.contains("error")) {
                                    progressHandler.showServerError(false, message);
                                } else {
                                    onEnrollSent(message);
                                }
                            }
                        }
                    });
                }
            });
            tcpClient.connect();
        }
    }
}
