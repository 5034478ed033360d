// Stand-in for the WebView's JavaScript engine (Robolectric's WebView runs none): a Robolectric
// shadow of WebView that loads the scripts of file:///android_asset/... pages, inline or by src,
// into Rhino, exposes the objects given to addJavascriptInterface, fires onPageFinished, and
// answers evaluateJavascript with the JSON-quoted result on the main looper.
package shadow;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    private static final String ASSETS = "file:///android_asset/";

    private final Map<String, Object> interfaces = new HashMap<>();
    private Scriptable scope;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith(ASSETS)) {
            Context cx = enter();
            try {
                scope = cx.initStandardObjects();
                for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                    ScriptableObject.putProperty(scope, entry.getKey(), bridge(cx, scope, entry.getValue()));
                }
                String page = url.substring(ASSETS.length()).split("#")[0];
                Matcher script = Pattern.compile("(?s)<script(?: src=\"([^\"]*)\")?[^>]*>(.*?)</script>").matcher(read(page));
                while (script.find()) {
                    String source = script.group(1) == null ? script.group(2) : read(page.substring(0, page.lastIndexOf('/') + 1) + script.group(1));
                    cx.evaluateString(scope, source, url, 1, null);
                }
            } finally {
                Context.exit();
            }
            performSuccessfulPageLoadClientCallbacks();
        }
        // Non-asset URLs run no scripts at all, and for asset pages onPageFinished fires
        // synchronously inside this call, unlike a WebView, which loads asynchronously.
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Object result;
        Context cx = enter();
        try {
            result = cx.evaluateString(scope, script, "evaluateJavascript", 1, null);
        } finally {
            Context.exit();
        }
        final String json = result == null || result instanceof Undefined ? "null"
                : result instanceof CharSequence ? JSONObject.quote(result.toString()) : Context.toString(result);
        // The callback is called without a null check, unlike a WebView, which accepts a null
        // callback.
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(json));
    }

    // Like a WebView, gives scripts the object's @JavascriptInterface methods, whatever its class's visibility.
    private static Scriptable bridge(Context cx, Scriptable scope, final Object object) {
        Scriptable bridge = cx.newObject(scope);
        for (final Method method : object.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            ScriptableObject.putProperty(bridge, method.getName(), new LambdaFunction(scope, method.getName(), method.getParameterCount(),
                    (c, s, thisObj, args) -> {
                        Object[] values = new Object[args.length];
                        for (int i = 0; i < args.length; i++) values[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
                        try {
                            return Context.javaToJS(method.invoke(object, values), s);
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }));
        }
        return bridge;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private static String read(String path) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
