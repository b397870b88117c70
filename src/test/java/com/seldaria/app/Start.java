/*
 * Lets a person or script drive the app from standard input, one JSON object per line. A line with
 * a "host" key acts on the simulated phone through host(), for example by reading notifications,
 * answering a dialog or moving the clock. Any other line is posted to a plugin through the shared
 * WebPage. Each line gets one printed answer, followed by every reply and event that arrived
 * meanwhile. The class runs as a JUnit test so that the Robolectric runner builds the Android
 * environment before the loop starts.
 */
package com.seldaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): runs the app under Robolectric, its host here, and lets a person drive it as
 * the web page and the phone do, one JSON line in, one JSON line out for each reply, event or answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * JUnitCore gives run() its Robolectric environment. The exit code is 0 only if run() ends
     * without an uncaught failure, which in practice means standard input reached its end.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        WebPage page = WebPage.open();
        // The first printed line gives the application id, so a driver knows the host is ready
        // before it sends anything.
        print(new JSONObject().put("started", BuildConfig.APPLICATION_ID));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // Blank lines are skipped and print nothing, so they get no answer line.
            if (line.isBlank()) continue;
            try {
                JSONObject command = new JSONObject(line);
                JSONObject answer = null;
                if (command.has("host")) answer = host(page, command);
                else {
                    // Missing or non-object options become an empty object; for example,
                    // "options": 5 is posted as {}.
                    String callbackId = page.post(command.getString("pluginId"), command.getString("methodName"), command.optJSONObject("options") == null ? new JSONObject() : command.getJSONObject("options"));
                    // addListener never waits because its callback id stays open for events. Other
                    // calls wait up to 10 s, and a timeout leaves the answer null. Since reply()
                    // removes the script it matched, messages() below does not print that reply a
                    // second time.
                    if (!command.getString("methodName").equals("addListener")) answer = page.reply(callbackId, 10_000);
                    if (answer == null) answer = new JSONObject().put("pending", callbackId);
                }
                print(answer);
                // messages() idles first, so late replies to earlier pending ids also arrive here,
                // each tagged with its callbackId.
                for (JSONObject message : page.messages()) print(message);
            } catch (Exception error) {
                // Malformed JSON, a missing key, an unknown host command or an exception from the
                // page each print one hostError line, and the loop keeps reading.
                print(new JSONObject().put("hostError", String.valueOf(error)));
            }
        }
    }

    private static JSONObject host(WebPage page, JSONObject command) throws Exception {
        switch (command.getString("host")) {
            case "activities": {
                JSONArray out = new JSONArray();
                // started() idles and then clears its list, so each intent is reported once only.
                for (Intent intent : page.started()) out.put(describe(intent));
                return new JSONObject().put("activities", out);
            }
            case "notifications": {
                JSONArray out = new JSONArray();
                for (StatusBarNotification posted : page.notifications()) {
                    // String.valueOf turns a missing title or text into the string "null" rather
                    // than a JSON null.
                    Bundle extras = posted.getNotification().extras;
                    JSONArray actions = new JSONArray();
                    if (posted.getNotification().actions != null)
                        for (android.app.Notification.Action action : posted.getNotification().actions) actions.put(String.valueOf(action.title));
                    out.put(new JSONObject().put("tag", posted.getTag()).put("id", posted.getId())
                        .put("title", String.valueOf(extras.getCharSequence("android.title")))
                        .put("text", String.valueOf(extras.getCharSequence("android.text"))).put("actions", actions));
                }
                return new JSONObject().put("notifications", out);
            }
            case "tap":
                // "notification" indexes the current active list, and a missing "action" defaults
                // to -1, which taps the notification body.
                page.tap(page.notifications().get(command.getInt("notification")), command.optInt("action", -1));
                return new JSONObject().put("tapped", true);
            case "dialog": {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A dismissed dialog is reported as null, the same as when no dialog was ever
                // shown.
                if (dialog == null || !dialog.isShowing()) return new JSONObject().put("dialog", JSONObject.NULL);
                ShadowAlertDialog shadow = shadowOf(dialog);
                JSONObject out = new JSONObject().put("title", String.valueOf(shadow.getTitle())).put("message", String.valueOf(shadow.getMessage()));
                if (dialog.getListView() != null && shadow.getItems() != null) out.put("items", new JSONArray(java.util.Arrays.stream(shadow.getItems()).map(String::valueOf).toArray()));
                // Only visible positive and negative buttons are listed; a neutral button is never
                // reported.
                for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
                    if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == android.view.View.VISIBLE)
                        out.put(which == DialogInterface.BUTTON_POSITIVE ? "positive" : "negative", dialog.getButton(which).getText());
                return new JSONObject().put("dialog", out);
            }
            case "click": {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // "item" takes precedence over "button", and any button value other than
                // "positive" clicks the negative button. The idle call lets the click's
                // consequences run before the answer is printed.
                if (command.has("item")) shadowOf(dialog).clickOnItem(command.getInt("item"));
                else dialog.getButton(command.getString("button").equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                page.idle();
                return new JSONObject().put("clicked", true);
            }
            case "clipboard": {
                // Only the first item of the primary clip is reported.
                android.content.ClipData clip = RuntimeEnvironment.getApplication().getSystemService(android.content.ClipboardManager.class).getPrimaryClip();
                return new JSONObject().put("clipboard", clip == null ? JSONObject.NULL : new JSONObject()
                    .put("label", String.valueOf(clip.getDescription().getLabel())).put("text", String.valueOf(clip.getItemAt(0).getText())));
            }
            case "alarms":
                return new JSONObject().put("fired", page.fireAlarms());
            case "clock":
                // Advances the main looper's clock by ms, running main-thread tasks that fall due
                // within that time. For example, {"ms":5000} runs anything posted with a delay of
                // up to 5 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(command.getLong("ms")));
                page.idle();
                return new JSONObject().put("clock", command.getLong("ms"));
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(command.getString("action")));
                page.idle();
                return new JSONObject().put("sent", command.getString("action"));
            case "open":
                // Delivers the URL to the running MainActivity through onNewIntent, as a deep link
                // that arrives while the app is open.
                page.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(command.getString("url"))));
                page.idle();
                return new JSONObject().put("opened", command.getString("url"));
            case "browse":
                // The cast to HttpsURLConnection means only https URLs work here.
                return new JSONObject().put("status", WebPage.browse(command.getString("url")));
            case "resume":
                page.resume();
                return new JSONObject().put("resumed", true);
            case "result":
                // The checks run in a fixed order: cancel, then grant, then component, and
                // otherwise "uri", which is required in that last case. For example,
                // {"grant":false} denies the pending permission prompt.
                if (command.optBoolean("cancel")) page.result(android.app.Activity.RESULT_CANCELED, null);
                else if (command.has("grant")) page.answerPermissions(command.getBoolean("grant"));
                else if (command.has("component")) page.result(android.app.Activity.RESULT_OK, new Intent().setComponent(android.content.ComponentName.unflattenFromString(command.getString("component"))));
                else page.result(android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(command.getString("uri"))));
                return new JSONObject().put("answered", true);
            case "install": {
                JSONArray activities = command.optJSONArray("activities");
                // Without an "activities" list, the package gets a single activity named Share.
                if (activities == null) page.install(command.getString("package"));
                else {
                    String[] names = new String[activities.length()];
                    for (int index = 0; index < names.length; index++) names[index] = activities.getString(index);
                    page.install(command.getString("package"), names);
                }
                return new JSONObject().put("installed", command.getString("package"));
            }
            default:
                throw new IllegalArgumentException("Unknown host line: " + command.getString("host"));
        }
    }

    /**
     * Nested Intent extras are described recursively, String[] values become arrays, and all other
     * values become strings. org.json's put drops a key whose value is null, so absent fields are
     * simply missing from the output.
     */
    static JSONObject describe(Intent intent) throws Exception {
        JSONObject extras = new JSONObject();
        if (intent.getExtras() != null) for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            extras.put(key, value instanceof Intent ? describe((Intent) value) : value instanceof String[] ? new JSONArray(value) : String.valueOf(value));
        }
        return new JSONObject().put("action", intent.getAction()).put("data", intent.getDataString()).put("type", intent.getType())
            .put("package", intent.getPackage()).put("component", intent.getComponent() == null ? null : intent.getComponent().flattenToShortString())
            .put("extras", extras);
    }

    private static void print(JSONObject value) {
        // Flushing after each line lets a driver reading through a pipe see every answer
        // immediately.
        System.out.println(value);
        System.out.flush();
    }
}
