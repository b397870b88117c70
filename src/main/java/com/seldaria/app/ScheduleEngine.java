/*
 * Turns stored publication jobs into Android alarms and "ready" notifications. arm rereads a job
 * from the store and does one of four things: it cancels the job's alarm and notification, posts a
 * ready notification, hands an overdue job straight to due, or sets a wake-up alarm. due later
 * turns an active job into ready and notifies. reconcile re-arms every stored job, can repost
 * ready notifications that are missing, and reports counts. Store reads and changes in arm, due
 * and reconcile run while holding the store's monitor, so those three do not interleave with each
 * other.
 */
package com.seldaria.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleEngine {
  /**
   * Used both to create the channel and to build every notification here. Android keys user
   * channel settings by this id, so a new value creates a separate channel.
   */
  public static final String CHANNEL = "scheduled_states";
  private final Context context; private final ScheduleStore store;

  public ScheduleEngine(Context context) {
    // Keeps the application context so the engine does not hold a receiver or activity context.
    // Creating a channel that already exists leaves the importance the user chose unchanged.
    this.context = context.getApplicationContext(); store = ScheduleStore.get(context);
    channel();
  }

  public void channel() {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Estados programados", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Te avisa cuando una publicación está lista para compartir.");
      context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
  }

  /**
   * Below API 31 exact alarms need no grant. From 31 on, AlarmManager reports whether the app may
   * set them.
   */
  public boolean exact() {
    return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  /**
   * Reports false when app notifications are off or when the user set this channel to
   * IMPORTANCE_NONE. A missing channel counts as enabled.
   */
  public boolean notifications() {
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  /**
   * All jobs share request code 0, but the data URI carries the job id, so each job gets its own
   * PendingIntent. FLAG_UPDATE_CURRENT replaces the dueAt extra, and extras are not part of intent
   * matching, so cancel works with any copy of the job.
   */
  private PendingIntent alarm(JSONObject job) throws Exception {
    Intent intent = new Intent(context, ScheduleReceiver.class).setAction("com.seldaria.app.DUE")
      .setData(Uri.parse("vendeestado://alarm/" + job.getString("id")))
      .putExtra("id", job.getString("id")).putExtra("dueAt", job.getString("nextAt"));
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public void cancel(JSONObject job) throws Exception {
    context.getSystemService(AlarmManager.class).cancel(alarm(job));
    // Tag job id with id 1 is the same pair that notifyReady posts and visible searches for.
    NotificationManagerCompat.from(context).cancel(job.getString("id"), 1);
  }

  public void reconcile() throws Exception { reconcile(false); }

  /**
   * Per-job exceptions are logged and passed to alarmFailure, so one bad job does not stop the
   * loop. Example: three jobs, one ends failed, one is ready with no shown notification and gets
   * reposted; the result is checked 3, failed 1, restored 1.
   */
  public JSONObject reconcile(boolean notifyMissing) throws Exception {
    int checked = 0, failed = 0, restored = 0;
    synchronized (store) {
      JSONArray jobs = store.all();
      for (int i = 0; i < jobs.length(); i++) {
        JSONObject job = jobs.getJSONObject(i);
        checked++;
        try {
          arm(job);
          // Reread after arm, because arm can change the status (due moves it to ready, or a media
          // IOException marks it failed).
          JSONObject fresh = store.require(job.getString("id"));
          if (fresh.optString("status").equals("failed")) { failed++; continue; }
          // Only runs when asked. Immediate jobs are skipped, and a notification still on screen
          // is not posted again.
          if (notifyMissing && fresh.optString("status").equals("ready") && !fresh.optBoolean("immediate")
              && notifications() && !visible(fresh.getString("id"))) {
            notifyReady(fresh);
            // notifyReady can mark the job failed, so the status is read again before the job
            // counts as restored.
            if (store.require(fresh.getString("id")).optString("status").equals("failed")) failed++;
            else restored++;
          }
        } catch (Exception error) {
          failed++;
          store.log(job.optString("id"), "alarm_recovery_failed", error.getClass().getSimpleName());
          try { store.alarmFailure(job.getString("id")); } catch (Exception ignore) {}
        }
      }
    }
    // Runs after the loop, outside the store lock.
    new PreparedFiles(context).cleanStaging();
    return new JSONObject().put("checked", checked).put("failed", failed).put("restored", restored);
  }

  private boolean visible(String id) {
    for (StatusBarNotification n
         : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (id.equals(n.getTag()) && n.getId() == 1) return true;
    }
    return false;
  }

  /**
   * Checks run in a fixed order: expired campaign, then finished, opened or failed statuses (all
   * cancelled), then ready, then inactive statuses such as draft, which are left alone. Example:
   * if nextAt was one minute ago, due runs at once instead of setting an alarm in the past.
   */
  public void arm(JSONObject job) throws Exception {
    synchronized (store) {
      JSONObject fresh = store.require(job.getString("id"));
      if (CampaignJobStore.get(context).expiredCampaign(fresh.optString("campaignId"))) { cancel(fresh); return; }
      String status = fresh.getString("status");
      if (ScheduleRules.terminal(status) || status.equals("opened") || status.equals("failed")) { cancel(fresh); return; }
      if (status.equals("ready")) {
        // A ready job is notified here only while notifiedAt is missing or null. Immediate jobs
        // never get this notification.
        if (!fresh.optBoolean("immediate") && (fresh.isNull("notifiedAt") || !fresh.has("notifiedAt"))) notifyReady(fresh);
        return;
      }
      if (!ScheduleRules.active(status)) return;
      long due = ScheduleRules.epoch(fresh.getString("nextAt"));
      // Passing the job's own nextAt satisfies the stale-alarm check inside due.
      if (due <= System.currentTimeMillis()) { due(fresh.getString("id"), fresh.getString("nextAt")); return; }
      AlarmManager alarms = context.getSystemService(AlarmManager.class);
      PendingIntent pending = alarm(fresh);
      try {
        // The exact call can still throw SecurityException if the grant changes after exact() was
        // checked. In that case it falls back to an inexact alarm and logs the downgrade.
        if (exact()) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
      } catch (SecurityException error) {
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, pending);
        store.log(fresh.getString("id"), "inexact_alarm", "EXACT_PERMISSION_DENIED");
      }
      // Reached only after an alarm was set. Every early return above skips it.
      store.alarmRecovered(fresh.getString("id"));
    }
  }

  /**
   * Throws IllegalStateException when notifications are off or posting is refused. Tag
   * "reminder-test" with id 901 cannot replace a job notification, because those always use id 1.
   */
  public void testNotification() {
    if (!notifications()) throw new IllegalStateException("Activa las notificaciones de Vende Estados para probar el aviso.");
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(context, 901, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification).setContentTitle("Vende Estados · Aviso de prueba")
      .setContentText("Los avisos están permitidos. Toca para volver a la app.").setContentIntent(pending)
      .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH).build();
    try { NotificationManagerCompat.from(context).notify("reminder-test", 901, notification); }
    catch (SecurityException error) { throw new IllegalStateException("Activa las notificaciones de Vende Estados para probar el aviso.", error); }
    store.log(null, "notification_test", null);
  }

  /**
   * Drops stale broadcasts: the job is gone, no longer active, or its nextAt changed after the
   * alarm was set. Example: a job moved from 10:00 to 11:00 still receives the 10:00 broadcast
   * with dueAt 10:00; it does not match, so nothing happens.
   */
  public void due(String id, String dueAt) throws Exception {
    synchronized (store) {
      JSONObject job = store.find(id);
      if (job == null || !ScheduleRules.active(job.getString("status")) || !job.getString("nextAt").equals(dueAt)) return;
      // A broadcast that arrives before the stored time sets the alarm again instead of marking
      // the job ready.
      if (ScheduleRules.epoch(dueAt) > System.currentTimeMillis()) { arm(job); return; }
      if (CampaignJobStore.get(context).expiredCampaign(job.optString("campaignId"))) { cancel(job); return; }
      notifyReady(store.change(id, job.getInt("revision"), "ready", new JSONObject()));
    }
  }

  /**
   * The data URI includes both id and operation, so the publish and snooze intents of each job
   * stay distinct despite the shared request code.
   */
  private PendingIntent action(JSONObject job, String operation) throws Exception {
    Intent intent = new Intent(context, PublishActivity.class)
      .setData(Uri.parse("vendeestado://publication/" + job.getString("id") + "/" + operation))
      .putExtra("id", job.getString("id")).putExtra("action", operation)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(context, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * When notifications are off, it records a notice with the hint, skipping the write if that hint
   * is already the job's error. A SecurityException records the same hint. An IOException while
   * preparing media marks the job failed with the exception message.
   */
  private void notifyReady(JSONObject job) throws Exception {
    String id = job.getString("id");
    if (!notifications()) {
      if (!"Activa las notificaciones para recibir este aviso.".equals(job.optString("error")))
        store.notice(id, false, "Activa las notificaciones para recibir este aviso.");
      return;
    }
    try {
      new PreparedFiles(context).media(job);
      // next may return null, and then the generic "Publicación" label is used.
      JSONObject target = PublishTargets.next(job);
      String targetLabel = target == null ? "Publicación" : PublishTargets.label(target.getString("id"));
      Notification notification = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(targetLabel + " · Pieza lista")
        .setContentText(job.getString("title") + " · " + job.optString("reference") + " " + job.optString("price"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText("Primero: " + targetLabel + "\n" + job.getString("title") + "\n" + job.optString("reference") + " · " + job.optString("price")))
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(action(job, "publish"))
        .addAction(0, "PUBLICAR", action(job, "publish"))
        .addAction(0, "POSPONER", action(job, "snooze"))
        .setAutoCancel(false).setOnlyAlertOnce(true).build();
      // Reposting with the same tag and id updates the notification, and setOnlyAlertOnce keeps
      // that update silent.
      NotificationManagerCompat.from(context).notify(id, 1, notification);
      store.notice(id, true, null);
    } catch (SecurityException error) {
      store.notice(id, false, "Activa las notificaciones para recibir este aviso.");
    } catch (IOException error) {
      store.change(id, -1, "failed", new JSONObject().put("error", error.getMessage()));
    }
  }
}
