/*
 * Exercises the VendeScheduler plugin: chunked transfer of prepared files, scheduled publication
 * records with their media, the change events that move a record and its targets through statuses,
 * due alarms and their notifications, and handing media to installed apps. Most tests call
 * schedule, which connects the account, prepares the media and creates the record that record
 * builds. The plugin then keeps the media under files/publications and arms an AlarmManager alarm
 * at nextAt, which alarms() reads back from the Robolectric shadow. ScheduleStore and
 * PublishTargets are read directly to check state that the plugin replies do not return.
 */
package com.seldaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WebPage page = WebPage.open();
    /**
     * The folder where created records keep their media; the tests count its files.
     */
    private final File publications = new File(context.getFilesDir(), "publications");

    /**
     * A solid opaque colour at quality 90, so size and format are known without any real photo.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2e7d32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Builds a once-only record at revision 1, with scheduledAt and nextAt both at the given time
     * and every target pending. mime and bytes describe the upload, and create compares the mime
     * against it.
     */
    private static JSONObject record(String id, String mime, int bytes, long at, String... targets) throws Exception {
        JSONArray list = new JSONArray();
        for (String target : targets) list.put(new JSONObject().put("id", target).put("status", "pending"));
        return new JSONObject().put("id", id).put("status", "scheduled").put("title", "Crema hidratante").put("caption", "Oferta $39.900")
            .put("mime", mime).put("bytes", bytes).put("createdAt", ScheduleRules.iso(System.currentTimeMillis()))
            .put("scheduledAt", ScheduleRules.iso(at)).put("nextAt", ScheduleRules.iso(at)).put("recurrence", new JSONObject().put("type", "once"))
            .put("revision", 1).put("targets", list);
    }

    /** Connects the account and schedules one JPEG record at the given time. */
    private JSONObject schedule(String id, long at, String... targets) throws Exception {
        return schedule(id, jpeg(300, 200), "image/jpeg", at, targets);
    }

    /** Connects the account and schedules one record of this media at the given time. */
    private JSONObject schedule(String id, byte[] media, String mime, long at, String... targets) throws Exception {
        page.connect();
        String token = page.prepare(media, mime, 64 * 1024);
        return page.data("VendeScheduler", "create", new JSONObject().put("token", token).put("record", record(id, mime, media.length, at, targets))).getJSONObject("record");
    }

    /**
     * Alarms still held by the shadow AlarmManager; a cancelled record's alarm no longer appears.
     */
    private List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Adds id and event to extra (mutating it), sends the change, and returns the updated record.
     */
    private JSONObject change(String id, String event, JSONObject extra) throws Exception {
        return page.data("VendeScheduler", "change", extra.put("id", id).put("event", event)).getJSONObject("record");
    }

    @Test public void preparedFilesArriveInOrderReadBackExportAndDiscard() throws Exception {
        // 300,000 bytes from a fixed seed of 7, so every run prepares the same data.
        byte[] photo = new byte[300_000];
        new java.util.Random(7).nextBytes(photo);
        String token = page.prepare(photo, "image/jpeg", 120_000);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Each readPreparedFile reply carries a Base64 chunk and the next offset, and the loop
        // ends once next reaches the file length.
        for (long offset = 0; offset < photo.length; ) {
            JSONObject chunk = page.data("VendeScheduler", "readPreparedFile", new JSONObject().put("token", token).put("offset", offset));
            read.write(Base64.decode(chunk.getString("base64"), Base64.DEFAULT));
            offset = chunk.getLong("next");
        }
        assertArrayEquals(photo, read.toByteArray());
        // beginFile declares a 10-byte file and returns its token before any data is sent.
        String other = page.data("VendeScheduler", "beginFile", new JSONObject().put("bytes", 10).put("mime", "image/jpeg")).getString("token");
        // Appending at offset 4 when nothing has been written is refused, so pieces must arrive in
        // order from 0.
        assertEquals("La transferencia se interrumpió. Inténtalo de nuevo.", page.error("VendeScheduler", "appendFile",
            new JSONObject().put("token", other).put("offset", 4).put("base64", "AAAA")));
        page.post("VendeScheduler", "exportFile", new JSONObject().put("token", token).put("mime", "image/jpeg").put("name", "pieza.jpg"));
        // exportFile asks the user for a destination through a create-document intent.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, page.started().get(0).getAction());
        File saved = new File(context.getCacheDir(), "saved.jpg");
        // The chosen URI receives the whole prepared file.
        page.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        page.data("VendeScheduler", "discardFile", new JSONObject().put("token", token));
        // call returns the raw reply instead of failing, so success false can be asserted after
        // the token is discarded.
        assertFalse(page.call("VendeScheduler", "readPreparedFile", new JSONObject().put("token", token).put("offset", 0)).getBoolean("success"));
    }

    @Test public void createAndCreateBatchStoreCommitAndArm() throws Exception {
        long at = System.currentTimeMillis() + 3_600_000;
        JSONObject one = schedule("estado-0001", at, "whatsapp-status");
        // The record holds the media's SHA-256 as 64 hex characters, 256 bits at 4 bits each.
        assertEquals(64, one.getString("sha256").length());
        byte[] photo = jpeg(120, 80);
        String first = page.prepare(photo, "image/jpeg", 4096), second = page.prepare(photo, "image/jpeg", 4096);
        // Tokens and records are paired by position: first with estado-0002, second with
        // estado-0003.
        JSONArray batch = page.data("VendeScheduler", "createBatch", new JSONObject().put("tokens", new JSONArray().put(first).put(second))
            .put("records", new JSONArray().put(record("estado-0002", "image/jpeg", photo.length, at + 60_000, "instagram-story"))
                .put(record("estado-0003", "image/jpeg", photo.length, at + 120_000, "tiktok-post")))).getJSONArray("records");
        assertEquals(2, batch.length());
        // One media file per created record, three in all.
        assertEquals(3, publications.listFiles(File::isFile).length);
        assertEquals(3, alarms().size());
        // The first alarm is the earliest record, at time at.
        assertEquals(at, alarms().get(0).triggerAtTime);
        JSONArray listed = page.data("VendeScheduler", "list", new JSONObject()).getJSONArray("records");
        assertEquals("estado-0001", listed.getJSONObject(0).getString("id"));
        assertTrue(new File(listed.getJSONObject(2).getString("mediaPath")).isFile());
        assertEquals(photo.length, page.data("VendeScheduler", "mediaInfo", new JSONObject().put("id", "estado-0002")).getLong("bytes"));
        // The small JPEG comes back whole in one read from offset 0.
        assertArrayEquals(photo, Base64.decode(page.data("VendeScheduler", "readMedia", new JSONObject().put("id", "estado-0003").put("offset", 0)).getString("base64"), Base64.DEFAULT));
        // A record whose type does not match its upload, or a taken id, is refused and leaves no file.
        String png = page.prepare(photo, "image/jpeg", 4096);
        assertEquals("El archivo no coincide con la programación.", page.error("VendeScheduler", "create",
            new JSONObject().put("token", png).put("record", record("estado-0004", "image/png", photo.length, at, "whatsapp-status"))));
        assertEquals("Esta programación ya existe.", page.error("VendeScheduler", "create",
            new JSONObject().put("token", png).put("record", record("estado-0001", "image/jpeg", photo.length, at, "whatsapp-status"))));
        // Neither refused create left a file behind.
        assertEquals(3, publications.listFiles(File::isFile).length);
    }

    @Test public void changesMoveStatusTargetsAndAlarms() throws Exception {
        long at = System.currentTimeMillis() + 3_600_000;
        schedule("estado-0001", at, "whatsapp-status", "instagram-story");
        byte[] photo = jpeg(100, 100);
        page.data("VendeScheduler", "create", new JSONObject().put("token", page.prepare(photo, "image/jpeg", 4096))
            .put("record", record("estado-0002", "image/jpeg", photo.length, at + 7_200_000, "whatsapp-status")));
        // Rescheduling with the current revision 1 moves nextAt 10 minutes later and re-arms the
        // alarm at that time.
        JSONObject moved = change("estado-0001", "rescheduled", new JSONObject().put("revision", 1).put("nextAt", ScheduleRules.iso(at + 600_000)));
        assertEquals(ScheduleRules.iso(at + 600_000), moved.getString("nextAt"));
        assertTrue(alarms().stream().anyMatch(alarm -> alarm.triggerAtTime == at + 600_000));
        // With timingMode best, estado-0002 cannot move to at + 1,200,000, which is reported as
        // taken.
        assertEquals("Esta mejor hora ya está ocupada. Elige otra hora disponible.", page.error("VendeScheduler", "change", new JSONObject()
            .put("id", "estado-0002").put("event", "rescheduled").put("nextAt", ScheduleRules.iso(at + 1_200_000)).put("timingMode", "best")));
        // The reschedule raised estado-0001's revision, so a change still naming revision 1 is
        // refused as stale.
        assertEquals("La programación cambió. Actualiza e inténtalo de nuevo.", page.error("VendeScheduler", "change",
            new JSONObject().put("id", "estado-0001").put("event", "cancelled").put("revision", 1)));
        // Postponing by 30 minutes sets the status to postponed.
        assertEquals("postponed", change("estado-0001", "postponed", new JSONObject().put("minutes", 30)).getString("status"));
        JSONObject opened = change("estado-0001", "opened", new JSONObject());
        // opened marks the first target as opened.
        assertEquals("opened", PublishTargets.list(opened).getJSONObject(0).getString("status"));
        // not-published returns the record to ready.
        assertEquals("ready", change("estado-0001", "not-published", new JSONObject()).getString("status"));
        change("estado-0001", "opened", new JSONObject());
        JSONObject published = change("estado-0001", "published", new JSONObject());
        // Publishing the first target keeps the record ready, and the next target becomes the
        // second one.
        assertEquals("ready", published.getString("status"));
        assertEquals("instagram-story", PublishTargets.next(published).getString("id"));
        change("estado-0001", "failed", new JSONObject().put("error", "Sin conexión"));
        assertEquals("cancelled", change("estado-0002", "cancelled", new JSONObject()).getString("status"));
        // Cancelling removes the alarm whose data URI ends with the record id.
        assertTrue(alarms().stream().noneMatch(alarm -> alarm.operation.getIntent().getData().toString().endsWith("estado-0002")));
        // A cancelled record refuses any further event.
        assertEquals("Esta programación ya terminó.", page.error("VendeScheduler", "change", new JSONObject().put("id", "estado-0002").put("event", "opened")));
    }

    @Test public void dueAlarmsNotifyAndBootRestoresReminders() throws Exception {
        // Due in 1 s; the 1.1 s sleep makes it due before the alarms fire.
        schedule("estado-0001", System.currentTimeMillis() + 1_000, "whatsapp-status");
        Thread.sleep(1_100);
        // fireAlarms returns how many alarms fired.
        assertEquals(1, page.fireAlarms());
        StatusBarNotification notice = page.notifications().get(0);
        // The notice is tagged with the record id and has two actions, the publish button first
        // and the postpone button second.
        assertEquals("estado-0001", notice.getTag());
        assertEquals("PUBLICAR", notice.getNotification().actions[0].title.toString());
        assertEquals("POSPONER", notice.getNotification().actions[1].title.toString());
        assertEquals("ready", ScheduleStore.get(context).require("estado-0001").getString("status"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        // notifiedAt is set, so only BOOT_COMPLETED's reconcile re-posts a missing ready notice.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits up to 100 × 50 ms = 5 s for the boot receiver to post the notice again.
        for (int wait = 0; wait < 100 && page.notifications().isEmpty(); wait++) Thread.sleep(50);
        assertEquals("estado-0001", page.notifications().get(0).getTag());
        notifications.cancelAll();
        JSONObject repaired = page.data("VendeScheduler", "repairReminders", new JSONObject());
        // repairReminders reports how many records it checked and how many notices it restored.
        assertEquals(1, repaired.getInt("checked"));
        assertEquals(1, repaired.getInt("restored"));
        assertTrue(page.data("VendeScheduler", "testNotification", new JSONObject()).getBoolean("sent"));
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications disabled, testNotification fails with a message instead of sending.
        assertEquals("Activa las notificaciones de Vende Estados para probar el aviso.", page.error("VendeScheduler", "testNotification", new JSONObject()));
    }

    @Test public void publishSharesToTheChosenWhatsAppAndSnoozePostpones() throws Exception {
        // Due 1 ms ago, so it can be published at once.
        schedule("estado-0001", System.currentTimeMillis() - 1, "whatsapp-status");
        page.install("com.whatsapp");
        page.install("com.whatsapp.w4b");
        page.data("VendeScheduler", "setPreference", new JSONObject().put("preference", "ask"));
        // Only the known preference values are accepted.
        assertEquals("Elige tu WhatsApp preferido.", page.error("VendeScheduler", "setPreference", new JSONObject().put("preference", "otro")));
        page.started();
        // With preference "ask" and two installed messaging packages, publish shows a dialog to
        // choose between them.
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001"));
        page.idle();
        // Choosing the dialog's first item sends the share to the business package.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        page.idle();
        Intent share = page.started().get(1);
        assertEquals("com.whatsapp.w4b", share.getPackage());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The media reaches the app through this app's FileProvider authority.
        assertEquals("com.seldaria.app.fileprovider", stream.getAuthority());
        // The caption goes to the clipboard so the user can paste it in the receiving app.
        assertEquals("Oferta $39.900", context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject opened = ScheduleStore.get(context).require("estado-0001");
        assertEquals("opened", opened.getString("status"));
        // The record notes which receiving package was opened.
        assertEquals("whatsapp-business-status-candidate", opened.getString("provider"));
        page.result(Activity.RESULT_OK, null);
        // Returning from the share restarts MainActivity.
        assertEquals(MainActivity.class.getName(), page.started().get(0).getComponent().getClassName());
        // POSPONER offers 10, 30 or 60 minutes.
        change("estado-0001", "not-published", new JSONObject());
        // Marks the notice and then repairs reminders, so a ready notice is posted again to tap.
        ScheduleStore.get(context).notice("estado-0001", true, null);
        page.data("VendeScheduler", "repairReminders", new JSONObject());
        // Action index 1 is the postpone button.
        page.tap(page.notifications().get(0), 1);
        // Item 1 of the postpone choices is 30 minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        page.idle();
        JSONObject postponed = ScheduleStore.get(context).require("estado-0001");
        assertEquals("postponed", postponed.getString("status"));
        // nextAt must be about now + 1,800,000 ms, allowing 60 s for the time spent in the test.
        assertTrue(Math.abs(ScheduleRules.epoch(postponed.getString("nextAt")) - System.currentTimeMillis() - 1_800_000) < 60_000);
    }

    @Test public void feedPickerStoriesTikTokAndAMissingApp() throws Exception {
        schedule("estado-0001", System.currentTimeMillis() - 1, "instagram-story", "instagram-post", "tiktok-post");
        // Asking for the post target before its app is installed shows a dialog naming the missing
        // app.
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001").put("target", "instagram-post"));
        assertEquals("Instala Instagram para continuar. También puedes editar los destinos en Programados.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // An installed app that takes no share: the current target is recorded failed.
        page.install("com.instagram.android", new String[0]);
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001"));
        JSONObject failed = PublishTargets.list(ScheduleStore.get(context).require("estado-0001")).getJSONObject(0);
        assertEquals("failed", failed.getString("status"));
        assertEquals("Esta instalación no puede recibir la pieza. Actualiza la red social o utiliza otro formato.", failed.getString("error"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Two share activities in the same package make publish ask the user to pick one.
        page.install("com.instagram.android", "Feed", "Direct");
        page.install("com.zhiliaoapp.musically");
        page.started();
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001").put("target", "instagram-post"));
        List<Intent> picker = page.started();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.get(1).getAction());
        // The pick result chooses the Feed activity, which receives the share.
        page.result(Activity.RESULT_OK, new Intent().setComponent(new ComponentName("com.instagram.android", "com.instagram.android.Feed")));
        Intent feed = page.started().get(0);
        assertEquals("com.instagram.android.Feed", feed.getComponent().getClassName());
        try (InputStream image = context.getContentResolver().openInputStream(feed.getParcelableExtra(Intent.EXTRA_STREAM))) {
            Bitmap prepared = BitmapFactory.decodeStream(image);
            // The 300×200 source is prepared as a 1080×1350 image for the feed share.
            assertEquals(1080, prepared.getWidth());
            assertEquals(1350, prepared.getHeight());
        }
        page.result(Activity.RESULT_OK, null);
        // The receiver that opened is remembered for the next feed share.
        assertEquals("com.instagram.android/com.instagram.android.Feed", context.getSharedPreferences("feed_receivers", Context.MODE_PRIVATE).getString("instagram-post:image", null));
        change("estado-0001", "published", new JSONObject());
        page.started();
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001"));
        // Once the post target is published, the story target opens with the story action.
        assertEquals("com.instagram.share.ADD_TO_STORY", page.started().get(1).getAction());
        page.result(Activity.RESULT_OK, null);
        change("estado-0001", "published", new JSONObject());
        page.started();
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001"));
        Intent tiktok = page.started().get(1);
        // The third target is a plain send intent aimed at that app's package.
        assertEquals(Intent.ACTION_SEND, tiktok.getAction());
        assertEquals("com.zhiliaoapp.musically", tiktok.getPackage());
    }

    @Test public void aShortVideoStoryOpensTheStoryComposer() throws Exception {
        // A short MP4 on the story target of another installed app.
        schedule("estado-0001", VideoTest.clip("h264-aac.mp4"), "video/mp4", System.currentTimeMillis() - 1, "facebook-story");
        page.install("com.facebook.katana");
        page.started();
        page.data("VendeScheduler", "publish", new JSONObject().put("id", "estado-0001"));
        assertEquals("com.facebook.stories.ADD_TO_STORY", page.started().get(1).getAction());
    }

    @Test public void deviceSettingsAndInsights() throws Exception {
        page.install("com.whatsapp");
        JSONObject capabilities = page.data("VendeScheduler", "capabilities", new JSONObject());
        // capabilities reports installed apps, and the preference defaults to consumer.
        assertTrue(capabilities.getJSONObject("whatsapp").getBoolean("installed"));
        assertFalse(capabilities.getJSONObject("social").getBoolean("instagram"));
        assertEquals("consumer", capabilities.getString("preference"));
        page.data("VendeScheduler", "setPreference", new JSONObject().put("preference", "business"));
        // The stored preference also appears in diagnostics.
        assertEquals("business", page.data("VendeScheduler", "diagnostics", new JSONObject()).getJSONObject("capabilities").getString("preference"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Permission is granted but notifications are disabled, so requestNotifications opens the
        // app's notification settings rather than a permission prompt.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        page.started();
        page.data("VendeScheduler", "requestNotifications", new JSONObject());
        // Kind alarms opens the request for exact alarms.
        page.data("VendeScheduler", "openSettings", new JSONObject().put("kind", "alarms"));
        page.data("VendeScheduler", "openCatalogWeb", new JSONObject());
        page.data("VendeScheduler", "copyText", new JSONObject().put("text", "Crema $39.900"));
        List<Intent> started = page.started();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.get(0).getAction());
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.get(1).getAction());
        assertEquals("https://catalog-app.example/?view=catalog", started.get(2).getDataString());
        assertEquals("Crema $39.900", context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // insights: per signed-in owner.
        assertEquals("Entra a tu cuenta para guardar los resultados.", page.error("VendeScheduler", "readInsights", new JSONObject()));
        page.connect();
        // The owner must match the connected account, tienda-ana.
        page.data("VendeScheduler", "saveInsight", new JSONObject().put("owner", "tienda-ana").put("record", new JSONObject().put("id", "post-1").put("views", 1234)));
        page.data("VendeScheduler", "cacheInsights", new JSONObject().put("snapshot", new JSONObject().put("owner", "tienda-ana").put("total", 1)));
        JSONObject insights = page.data("VendeScheduler", "readInsights", new JSONObject());
        assertEquals(1234, insights.getJSONArray("results").getJSONObject(0).getInt("views"));
        assertEquals(1, insights.getJSONObject("snapshot").getInt("total"));
        // A record for another owner is refused.
        assertEquals("La cuenta cambió. Vuelve a abrir Resultados.", page.error("VendeScheduler", "saveInsight",
            new JSONObject().put("owner", "otra-tienda").put("record", new JSONObject().put("id", "post-2"))));
    }
}
