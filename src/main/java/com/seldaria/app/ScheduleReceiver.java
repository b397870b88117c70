/*
 * Handles the job alarm broadcast and other broadcasts off the main thread. DUE passes the id and
 * dueAt extras to ScheduleEngine.due. Any other action is logged and triggers reconcile, which
 * reposts missing notifications only after boot or an app update.
 */
package com.seldaria.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScheduleReceiver extends BroadcastReceiver {
  /**
   * One shared worker thread runs all broadcasts in order, one at a time.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();

  @Override public void onReceive(Context context, Intent intent) {
    // Keeps the broadcast alive until finish, which the finally block calls even when the work
    // throws.
    PendingResult pending = goAsync();
    IO.execute(() -> {
      try {
        ScheduleEngine engine = new ScheduleEngine(context);
        String action = intent.getAction();
        if ("com.seldaria.app.DUE".equals(action)) engine.due(intent.getStringExtra("id"), intent.getStringExtra("dueAt"));
        else {
          ScheduleStore.get(context).log(null, "reconcile", action);
          engine.reconcile(Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action));
        }
      } catch (Exception error) {
        ScheduleStore.get(context).log(null, "recovery_failed", error.getClass().getSimpleName());
      } finally { pending.finish(); }
    });
  }
}
