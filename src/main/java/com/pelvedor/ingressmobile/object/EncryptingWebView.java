/*
 * Runs the encryption or decryption scripts of a bundled HTML page inside a WebView and hands the
 * resulting string to a caller-supplied callback. A call to encrypt or decrypt records the mode
 * and the callback in shared fields, installs a client, and loads the asset page. When the page
 * finishes loading, runJavascript calls the page's function with the escaped input. On KitKat and
 * later, a string returned by that function is routed through the bridge to the callback. Because
 * the callback and mode are fields, each new call replaces the previous ones.
 */
package com.pelvedor.ingressmobile.object;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class EncryptingWebView extends WebView {

    /**
     * Receives the encrypted or decrypted text produced by the page script.
     */
    public interface ResultCallback
    {
        void onResult(String result);
    }

    /**
     * The same instance is exposed to page script as "JSInterface" and is also called directly by
     * the evaluateJavascript result handler.
     */
    private JsBridge bridge;
    /**
     * Set by every encrypt or decrypt call, so a result always goes to the most recently supplied
     * callback.
     */
    private ResultCallback callback = null;
    /**
     * Chooses which bridge method receives a string returned by evaluateJavascript.
     */
    private boolean encrypting;

    public EncryptingWebView(Context context)
    {
        super(context);

        WebSettings settings = this.getSettings();
        // JavaScript must be on because all the encryption work is done by scripts in the loaded
        // page.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccessFromFileURLs(true);
        }

        bridge = new JsBridge();
        this.addJavascriptInterface(bridge, "JSInterface");
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal.
    private static String escapeForJs(String value)
    {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example it's becomes it\'s.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * evaluateJavascript delivers the script's return value, while the older
     * loadUrl("javascript:") path returns nothing, so results on old versions can only arrive
     * through page calls to JSInterface.
     */
    private void runJavascript(String string)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            this.evaluateJavascript(string, new ValueCallback<String>() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onReceiveValue(String s) {
                // The value arrives as JSON text, for example "\"abc\"" for a string or null when
                // the function returns nothing.
                JsonReader jsonReader = new JsonReader(new StringReader(s));
                // Lenient mode is needed because the top-level value here is a bare string or
                // null, not an object or array.
                jsonReader.setLenient(true);
                try {
                    // A null result means the function returned nothing, so the callback is not
                    // called from this handler.
                    if(jsonReader.peek() == JsonToken.NULL) return;
                    // Numbers, objects and other token types are ignored as well.
                    if (jsonReader.peek() == JsonToken.STRING) {
                        String msg = jsonReader.nextString();
                        if (msg != null) {
                            if(encrypting)
                                bridge.getEncryptString(msg);
                            else
                                bridge.getDecryptString(msg);
                        }
                    }
                } catch (IOException e) {
                    // A parse error is only logged, and the callback is not called.
                    Log.e("TAG", "MainActivity: IOException", e);
                } finally {
                    try {
                        jsonReader.close();
                    } catch (IOException ignored) {}
                }
            }});
        }
        else
        {
            this.loadUrl("javascript:" + string);
        }
    }

    public void decrypt(final String data, ResultCallback onResultCallback)
    {
        encrypting = false;
        callback = onResultCallback;

        this.setWebChromeClient(new WebChromeClient());

        // The function call is deferred until onPageFinished so the page's script functions are
        // defined when they are called.
        this.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Escaping keeps quotes and newlines in data from ending the single-quoted
                // literal; a null data yields the literal text 'null'.
                runJavascript("calldecryption('" + escapeForJs(data) + "');");
            }
        });
        // KitKat and later load a separate page with a fragment, and older versions load enc.html.
        this.loadUrl(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                "file:///android_asset/www/enc_kitkat.html#notification-launch" :
                "file:///android_asset/www/enc.html");
    }

    public void encrypt(final String data, ResultCallback onResultCallback)
    {
        encrypting = true;
        callback = onResultCallback;

        this.setWebChromeClient(new WebChromeClient());

        this.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                runJavascript("callencryption('" + escapeForJs(data) + "');");
                // Logs the time at which the encryption call was issued.
                Log.d("date time", new Date().toString());
            }
        });
        this.loadUrl(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
            "file:///android_asset/www/enc_kitkat.html#notification-launch" :
            "file:///android_asset/www/enc.html");
    }

    /**
     * Both methods forward to the same callback. When page script invokes them, they run on a
     * WebView background thread rather than the UI thread.
     */
    private class JsBridge{

        public JsBridge(){

        }

        @JavascriptInterface
        public void getEncryptString(String string)
        {
            callback.onResult(string);
        }

        @JavascriptInterface
        public void getDecryptString(String string)
        {
            callback.onResult(string);
        }
    }
}
