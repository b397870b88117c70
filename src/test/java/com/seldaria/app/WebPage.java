package com.seldaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import com.getcapacitor.MessageHandler;
import com.seldaria.stubs.AndroidKeyStoreProvider;
import com.seldaria.stubs.CatalogServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web page, which is not part of this repository: starts MainActivity under
 * Robolectric as Android would, posts plugin calls through Capacitor's androidBridge exactly as the
 * page does, and collects the replies and events the bridge sends back. Shared by the tests and the
 * start. It also plays the phone around the app: the activities the app starts (its own ones are
 * started as Android would), other apps, notifications, alarms and activity results.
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
    /** The app's activities over MainActivity, newest last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /** The app's services that are running, by class name. */
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int serviceStarts = 0;
    private ShadowActivity.IntentForResult pending;
    private boolean mainPaused = false;
    private int callbacks = 0;
    private int read = 0;

    private WebPage(Intent launch) {
        RecordingWebView.SCRIPTS.clear();
        // Each test is a new install: what the app and its libraries keep for the process starts over.
        try { androidx.work.impl.WorkManagerImpl.getInstance().cancelAllWork(); } catch (RuntimeException none) { }
        forget(ScheduleStore.class, "instance");
        forget(CampaignJobStore.class, "instance");
        forget(androidx.startup.AppInitializer.class, "sInstance");
        forget(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance", "sDefaultInstance");
        try { // FileProvider keeps each authority's roots for the process: those of the last install.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
        AndroidKeyStoreProvider.install();
        try { CatalogServer.start(); } catch (Exception error) { throw new IllegalStateException(error); }
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Android creates the manifest's providers before any activity; Robolectric leaves it to us.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.seldaria.app.androidx-startup");
        try { com.google.mlkit.common.sdkinternal.MlKitContext.getInstance(); } // ML Kit keeps its context for the process.
        catch (IllegalStateException first) { Robolectric.setupContentProvider(com.google.mlkit.common.internal.MlKitInitProvider.class, "com.seldaria.app.mlkitinitprovider"); }
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    public static WebPage open() { return new WebPage(null); }

    /** Starts the app from this intent, as a deep link or a notification cold-starts it. */
    public static WebPage open(Intent launch) { return new WebPage(launch); }

    private static void forget(Class<?> owner, String... fields) {
        for (String name : fields) try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof android.database.sqlite.SQLiteOpenHelper) ((android.database.sqlite.SQLiteOpenHelper) field.get(null)).close();
            field.set(null, null);
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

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
        List<JSONObject> out = new ArrayList<>();
        for (; read < RecordingWebView.SCRIPTS.size(); read++) {
            JSONObject message = message(RecordingWebView.SCRIPTS.get(read));
            if (message != null) out.add(message);
        }
        return out;
    }

    /** What a script the bridge evaluates hands to the page, or null for other scripts. */
    private static JSONObject message(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }

    /** Waits up to 60 s for the reply to callbackId; other messages stay for later looks. */
    public JSONObject reply(String callbackId) throws Exception {
        JSONObject reply = reply(callbackId, 60_000);
        if (reply == null) throw new AssertionError("No reply to call " + callbackId);
        return reply;
    }

    /** The reply to callbackId, or null when none came within the given time. */
    public JSONObject reply(String callbackId, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (int index = read; index < RecordingWebView.SCRIPTS.size(); index++) {
                JSONObject message = message(RecordingWebView.SCRIPTS.get(index));
                if (message != null && message.getString("callbackId").equals(callbackId)) {
                    RecordingWebView.SCRIPTS.remove(index);
                    return message;
                }
            }
        }
        return null;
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

    /** Sends a file to the app as the page does: beginFile, appendFile in base64 chunks, finishFile. */
    public String prepare(byte[] bytes, String mime, int chunk) throws Exception {
        String token = data("VendeScheduler", "beginFile", new JSONObject().put("bytes", bytes.length).put("mime", mime)).getString("token");
        for (int offset = 0; offset < bytes.length; offset += chunk)
            data("VendeScheduler", "appendFile", new JSONObject().put("token", token).put("offset", offset)
                .put("base64", android.util.Base64.encodeToString(java.util.Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + chunk)), android.util.Base64.NO_WRAP)));
        data("VendeScheduler", "finishFile", new JSONObject().put("token", token));
        return token;
    }

    /** Signs the stand-in account in as the person does: beginConnection, the sign-in page, connection. */
    public JSONObject connect() throws Exception {
        data("VendeCatalog", "beginConnection", new JSONObject());
        List<Intent> browser = started();
        browse(browser.get(browser.size() - 1).getDataString());
        return data("VendeCatalog", "connection", new JSONObject());
    }

    /** Opens a URL as the phone's browser does and returns the page's status. */
    public static int browse(String url) throws Exception {
        javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        try { return connection.getResponseCode(); } finally { connection.disconnect(); }
    }

    /**
     * Lets the app's pending work run, as the phone would: the bridge's plugin thread, the scheduler's
     * executor and the main thread; then runs the app's own services and starts its activities, as
     * Android would.
     */
    public void idle() {
        for (int round = 0; round < 3; round++) try {
            java.util.concurrent.CountDownLatch plugins = new java.util.concurrent.CountDownLatch(1);
            activity.get().getBridge().execute(plugins::countDown);
            plugins.await(30, java.util.concurrent.TimeUnit.SECONDS);
            ScheduleReceiver.IO.submit(() -> {}).get(60, java.util.concurrent.TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception error) { throw new IllegalStateException(error); }
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // One instance per service: each start reaches onStartCommand on the main thread, in order;
        // a service that is stopped, or stops itself, is destroyed.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(BuildConfig.APPLICATION_ID)) continue;
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                services.put(component.getClassName(), service);
            } catch (ClassNotFoundException error) { throw new IllegalStateException(error); }
            service.withIntent(intent).startCommand(0, ++serviceStarts);
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped(app);
        }
        destroyStopped(app);
        ShadowActivity.IntentForResult request = app.getNextStartedActivityForResult();
        if (request != null) pending = request;
        while (app.getNextStartedActivityForResult() != null) continue;
        // Robolectric hands the newest first.
        List<Intent> arrived = new ArrayList<>();
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) arrived.add(0, intent);
        for (Intent intent : arrived) {
            started.add(intent);
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(BuildConfig.APPLICATION_ID)) continue;
            if (component.getClassName().equals(PublishActivity.class.getName())) {
                if (!mainPaused) { activity.pause(); mainPaused = true; }
                screens.add(Robolectric.buildActivity(PublishActivity.class, intent).setup());
            } else activity.newIntent(intent);
            idle();
        }
        screens.removeIf(screen -> {
            if (!screen.get().isFinishing()) return false;
            screen.pause().stop().destroy();
            return true;
        });
        if (mainPaused && screens.isEmpty()) { mainPaused = false; activity.resume(); idle(); }
    }

    private void destroyStopped(org.robolectric.shadows.ShadowApplication app) {
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** The activities the app started since the last look. */
    public List<Intent> started() {
        idle();
        List<Intent> out = new ArrayList<>(started);
        started.clear();
        return out;
    }

    /** The app's activity on top: the one that gets activity results. */
    public Activity top() {
        return screens.isEmpty() ? activity.get() : screens.get(screens.size() - 1).get();
    }

    /**
     * Answers the last activity started for a result, as the other app or the picker would. A file:
     * URI stands for the document that the picker or the save dialog hands back.
     */
    public void result(int code, Intent data) {
        idle();
        if (data != null && data.getData() != null && "file".equals(data.getData().getScheme())) {
            java.io.File file = new java.io.File(data.getData().getPath());
            org.robolectric.shadows.ShadowContentResolver documents = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            documents.registerInputStreamSupplier(data.getData(), () -> { try { return new java.io.FileInputStream(file); } catch (java.io.IOException error) { throw new IllegalStateException(error); } });
            documents.registerOutputStreamSupplier(data.getData(), () -> { try { return new java.io.FileOutputStream(file); } catch (java.io.IOException error) { throw new IllegalStateException(error); } });
        }
        if (pending == null) throw new IllegalStateException("No activity waits for a result");
        ShadowActivity.IntentForResult request = pending;
        pending = null;
        shadowOf(top()).receiveResult(request.intent, code, data);
        idle();
    }

    /**
     * Answers the permission prompt as the person does: grants what it asked, or denies it; as on
     * the phone, a second denial stops the prompt from showing again, and the answer to the
     * notification permission turns the app's notifications on or off.
     */
    public void answerPermissions(boolean grant) {
        idle();
        String[] names = pending == null ? null : pending.intent.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null) throw new IllegalStateException("No permission prompt waits for an answer");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        for (String name : names)
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
            else packages.setShouldShowRequestPermissionRationale(name, !top().shouldShowRequestPermissionRationale(name));
        if (java.util.Arrays.asList(names).contains(android.Manifest.permission.POST_NOTIFICATIONS))
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(grant);
        result(Activity.RESULT_OK, new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Brings the app to the background and back. */
    public void resume() {
        activity.pause().resume();
        idle();
    }

    public List<StatusBarNotification> notifications() {
        idle();
        return java.util.Arrays.asList(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications());
    }

    /** Taps a notification (action -1) or one of its action buttons. */
    public void tap(StatusBarNotification notification, int action) throws Exception {
        (action < 0 ? notification.getNotification().contentIntent : notification.getNotification().actions[action].actionIntent).send();
        idle();
    }

    /** Fires the alarms that are due by the clock; returns how many. */
    public int fireAlarms() {
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.triggerAtTime <= System.currentTimeMillis()) { alarms.fireAlarm(alarm); fired++; }
        idle();
        return fired;
    }

    /** Installs another app whose one activity takes the shares the app sends. */
    public void install(String packageName) { install(packageName, "Share"); }

    /** Installs another app with these activities, each taking the shares the app sends. */
    public void install(String packageName, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        for (String name : activities) {
            ActivityInfo share = packages.addActivityIfNotPresent(new ComponentName(packageName, packageName + "." + name));
            share.exported = true;
            share.enabled = true;
            share.applicationInfo = info.applicationInfo;
        }
        for (String name : activities) for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_VIEW, "com.instagram.share.ADD_TO_STORY", "com.facebook.stories.ADD_TO_STORY" }) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (action.equals(Intent.ACTION_VIEW)) { filter.addDataScheme("https"); filter.addDataAuthority("wa.me", null); }
            else try { filter.addDataType("image/*"); filter.addDataType("video/*"); } catch (IntentFilter.MalformedMimeTypeException impossible) { throw new AssertionError(impossible); }
            packages.addIntentFilterForActivity(new ComponentName(packageName, packageName + "." + name), filter);
        }
    }
}
