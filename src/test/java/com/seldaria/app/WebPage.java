package com.seldaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page, which is not part of this repository: starts MainActivity under
 * Robolectric as Android would, posts plugin calls through Capacitor's androidBridge exactly as the
 * page does, and collects the replies and events the bridge sends back. Shared by the tests and the
 * start.
 */
public final class WebPage {
    /** Keeps every script the bridge evaluates; ShadowWebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> activity;
    private int callbacks = 0;
    private int read = 0;

    private WebPage() {
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Android creates the manifest's providers before any activity; Robolectric leaves it to us.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.seldaria.app.androidx-startup");
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static WebPage open() { return new WebPage(); }

    /** Posts one call as the page would and returns its callback id. */
    public String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(activity.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** The replies and events that arrived since the last look, after letting pending work run. */
    public List<JSONObject> messages() throws Exception {
        idle();
        List<JSONObject> out = new java.util.ArrayList<>();
        for (; read < RecordingWebView.SCRIPTS.size(); read++) {
            String script = RecordingWebView.SCRIPTS.get(read);
            if (script.startsWith("window.Capacitor.fromNative("))
                out.add(new JSONObject(script.substring(28, script.length() - 1)));
        }
        return out;
    }

    /** Waits up to 60 s for the reply to callbackId; other messages stay for later looks. */
    public JSONObject reply(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (int index = read; index < RecordingWebView.SCRIPTS.size(); index++) {
                String script = RecordingWebView.SCRIPTS.get(index);
                if (!script.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject message = new JSONObject(script.substring(28, script.length() - 1));
                if (message.getString("callbackId").equals(callbackId)) {
                    RecordingWebView.SCRIPTS.remove(index);
                    return message;
                }
            }
        }
        throw new AssertionError("No reply to call " + callbackId);
    }

    /** Calls a plugin method and returns its reply: {success, data} or {success: false, error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    /** The resolved data of a call that must succeed. */
    public JSONObject data(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        if (!reply.getBoolean("success")) throw new AssertionError(methodName + ": " + reply.getJSONObject("error"));
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    /** The rejection message of a call that must fail. */
    public String error(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options);
        if (reply.getBoolean("success")) throw new AssertionError(methodName + " resolved: " + reply);
        return reply.getJSONObject("error").getString("message");
    }

    /** Runs what is due on the main thread, as Android's main loop would. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
