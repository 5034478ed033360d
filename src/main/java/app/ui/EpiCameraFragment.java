/*
 * Asks the server for its camera list on a worker thread, keeps the entries whose cameratype is
 * "1" and shows their names in a spinner. Choosing a camera loads its snapshot URL in the WebView.
 * It also posts the fragment itself on a Handler, so run() reloads that URL every two seconds
 * until currentUrl is empty or the fragment is destroyed. The socket reply is handed to the UI
 * thread. There a "timeout" or "error" reply opens a dialog, and anything else is parsed as JSON.
 * onCreateView must set up prefs, the handler and the views before the request starts, because
 * both the polling and the reply use them.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.pelvedor.ingressmobile.R;
import com.pelvedor.ingressmobile.object.KeyValue;
import com.pelvedor.ingressmobile.object.MjpegView;
import com.pelvedor.ingressmobile.object.SocketClient;

import helper.DialogHelper;
import adapter.CameraSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class EpiCameraFragment extends Fragment implements Runnable {
    private View rootView;
    private DialogHelper loadingHelper;
    private SocketClient cameraClient;
    private Context context;
    public MjpegView mjpegView;
    private WebView webView;
    private FrameLayout webContainer;
    private Handler handler;
    private Spinner cameraSpinner;
    private ProgressBar listProgress, webProgress;
    /**
     * Holds the type "1" cameras in server order, with the name as key and the snapshot URL as
     * value. Spinner positions index straight into this list.
     */
    private List<KeyValue> cameras;
    /**
     * The snapshot URL being reloaded. Empty means no camera is chosen, and run() then stops
     * rescheduling itself.
     */
    private String noCameraText, currentUrl = "";
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is taken once from the host activity and reused by every later call.
        if (context == null) context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_epicamera, container, false);
        // Helpers come first: startCameraPolling needs prefs and the handler, and the spinner
        // listener relies on the views that setupViews finds.
        initHelpers();
        loadNoCameraText();
        setupViews();
        startCameraPolling();
        return rootView;
    }

    // Reloads the selected snapshot every two seconds.
    @Override
    public void run() {
        // An empty URL ends the loop without reposting; a selection starts it again.
        if (!currentUrl.isEmpty()) {
            webView.loadUrl(currentUrl);
            handler.postDelayed(this, 2000);
        }
    }

    /**
     * The reply must be a JSON array of camera objects. Names of the kept cameras become the
     * spinner options in the same order as the cameras list, so a spinner position maps directly
     * to an entry.
     */
    private void parseCameraList(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                KeyValue pair = new KeyValue();
                // Each getString throws JSONException when its key is absent. So an entry missing
                // any of these eight keys ends the loop and skips the spinner update, while
                // entries added before it stay in cameras.
                jsonObject.getString("id");
                pair.key = jsonObject.getString("name");
                jsonObject.getString("cameratype");
                jsonObject.getString("camid");
                jsonObject.getString("videourl");
                pair.value = jsonObject.getString("snapshoturl");
                jsonObject.getString("cameralogin");
                jsonObject.getString("camerapassword");
                // The type is compared as text, ignoring case, and only "1" is kept.
                if (jsonObject.getString("cameratype").equalsIgnoreCase("1")) {
                    cameras.add(pair);
                }
            }
            // Non-empty list: one spinner option per kept camera, using its name.
            if (cameras.size() > 0) {
                String[] cameraOptions = new String[cameras.size()];
                for (int i = 0; i < cameras.size(); i++) {
                    cameraOptions[i] = cameras.get(i).key;
                }
                CameraSpinnerAdapter adapter = new CameraSpinnerAdapter(context, cameraOptions);
                cameraSpinner.setAdapter(adapter);
                cameraSpinner.setVisibility(View.VISIBLE);
            } else {
                // A single placeholder option is shown instead. Because cameras is empty,
                // selecting it loads nothing.
                String[] cameraOptions = new String[]{noCameraText};
                CameraSpinnerAdapter adapter = new CameraSpinnerAdapter(context, cameraOptions);
                cameraSpinner.setAdapter(adapter);
                cameraSpinner.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startCameraPolling() {
        // This first tick finds currentUrl empty and stops, unless a selection came first.
        handler.postDelayed(this, 2000);
        // cameras is created before the request starts, so parseCameraList on the UI thread always
        // finds a list to fill.
        cameras = new ArrayList<>();
        CameraConnectTask connectTask = new CameraConnectTask();
        connectTask.ip = prefs.getString("ip", "");
        connectTask.port = Integer.parseInt(prefs.getString("port", ""));
        // Server command that requests the camera list.
        connectTask.command = "-500";
        // The socket work runs off the UI thread, and the reply returns through the callback set
        // up in CameraConnectTask.
        new Thread(connectTask).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reloads end with the screen.
        handler.removeCallbacks(this);
    }

    private void loadNoCameraText() {
        noCameraText = getResources().getString(R.string.noavailablecamera);
    }

    private void initHelpers() {
        // prefs supplies the server ip and port that startCameraPolling reads.
        prefs = context.getSharedPreferences("IngressMobile", Context.MODE_PRIVATE);
        loadingHelper = new DialogHelper(context, getActivity());
        handler = new Handler();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void setupViews() {
        cameraSpinner = (Spinner) rootView.findViewById(R.id.spin_epicamera);
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The empty check keeps the placeholder option, shown when no camera qualified,
                // from indexing into an empty list.
                if (cameras.size() > 0) {
                    KeyValue selectedCamera = cameras.get(position);
                    currentUrl = selectedCamera.value;
                    webContainer.setVisibility(View.VISIBLE);
                    webProgress.setVisibility(View.VISIBLE);
                    // This loads the snapshot once, right away, and (re)starts the reloads in
                    // run() two seconds on.
                    webView.loadUrl(currentUrl);
                    // Removing first means only one reload stays pending, even when the user
                    // switches cameras quickly.
                    handler.removeCallbacks(EpiCameraFragment.this);
                    handler.postDelayed(EpiCameraFragment.this, 2000);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        listProgress = (ProgressBar) rootView.findViewById(R.id.pb_epicamera_list);
        webContainer = (FrameLayout) rootView.findViewById(R.id.frame_epicamera);
        webProgress = (ProgressBar) rootView.findViewById(R.id.pb_epicamera_web);
        mjpegView = (MjpegView) rootView.findViewById(R.id.mjpeg_epicamera);
        webView = (WebView) rootView.findViewById(R.id.webView_epicamera);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Every reload ends here, so the web progress bar shown at selection hides after the
            // first load finishes.
            @Override
            public void onPageFinished(WebView view, String url) {
                webProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends one command to ip:port and hands the reply to the UI thread, where it is checked and
     * parsed.
     */
    private class CameraConnectTask implements Runnable {
        public String ip;
        public int port;
        public String command;

        public void run() {
            Log.d("ip - " + ip + ": " + String.valueOf(port), command);

            cameraClient = new SocketClient(ip, port, command, new SocketClient.MessageCallback() {
                @Override
                public void onMessage(final String message) {
                    // A reply after the fragment is detached has no screen to show on.
                    Activity activity = getActivity();
                    if (activity == null) return;
                    // Views and the cameras list are touched only on the UI thread, so the reply
                    // is passed over with runOnUiThread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (message != null) {
                                Log.d("messageReceived", message);
                                // "timeout" is reported through showServerError(true, ""). Any
                                // reply containing "error" is shown as a failure, and everything
                                // else is treated as the camera list JSON.
                                if (message.equalsIgnoreCase("timeout")) {
                                    loadingHelper.showServerError(true, "");
                                } else if (!message.contains("error")) {
                                    parseCameraList(message);
                                } else {
                                    loadingHelper.showServerError(false, message);
                                }
                                // Hidden after any non-null reply, whether it succeeded or not.
                                listProgress.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            cameraClient.connect();
        }
    }
}
