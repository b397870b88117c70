/*
 * Drives the opening of one scheduled post in a social app. It loads the schedule named by the
 * "id" extra and picks a target: the one in the "target" extra, or else the next unpublished one.
 * It then works out which installed app or feed receiver gets the media, records the "opened"
 * change and hands a share intent to that app. Results come back through onActivityResult: request
 * 701 for the receiver picker and 700 for the share, after which control returns to MainActivity.
 * The target and receiver fields and the awaiting flags carry state across that round trip and are
 * saved with the instance state.
 */
package com.seldaria.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

public final class PublishActivity extends Activity {

  private ScheduleStore store;
  private String id;
  private String chosenPackage;
  /**
   * Id of the target being opened. chooseTarget sets it, and both launch and the picker result
   * compare it with the schedule's current target, so a schedule that changed in between is
   * refused.
   */
  private String targetId;
  /**
   * Receiver the last share intent was addressed to. It is set only when a FeedShareProvider
   * prepared the intent, and onActivityResult confirms it.
   */
  private ComponentName pendingFeedComponent;
  /**
   * True while a share intent started with request 700 is outstanding. onCreate restores it so
   * that a recreated activity does not launch a second share.
   */
  private boolean awaitingResult = false;
  /**
   * Makes backToApp start MainActivity and finish only once, even when several paths (error
   * dialog, picker cancel, share result) reach it.
   */
  private boolean finishingFlow = false;
  private boolean awaitingPicker = false;
  /**
   * Schedule revision captured when the picker opens, or -1 when none has opened. If the stored
   * revision differs when the picker answers, that answer is refused.
   */
  private int pickerRevision = -1;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    store = ScheduleStore.get(this);
    id = getIntent().getStringExtra("id");
    // An id that fails ScheduleRules.validId closes the activity without returning to
    // MainActivity.
    if (!ScheduleRules.validId(id)) { finish(); return; }
    try {
      JSONObject s = store.require(id);
      // An expired campaign returns to the app silently, before any status check or dialog.
      if (CampaignJobStore.get(this).expiredCampaign(s.optString("campaignId"))) {
        backToApp();
        return;
      }
      // Saved fields replace the fresh state. If a share or picker was already in flight, the
      // method stops here so that its result arrives in onActivityResult instead of a second
      // launch.
      if (saved != null) {
        chosenPackage = saved.getString("chosenPackage");
        targetId = saved.getString("targetId");
        awaitingResult = saved.getBoolean("awaitingResult");
        awaitingPicker = saved.getBoolean("awaitingPicker");
        pickerRevision = saved.getInt("pickerRevision", -1);
        String component = saved.getString("pendingFeedComponent");
        pendingFeedComponent = component == null ? null : ComponentName.unflattenFromString(component);
        if (awaitingResult || awaitingPicker) return;
      }
      // The terminal check runs only when no launch is pending, so a restored activity can still
      // finish a share that made the schedule terminal.
      if (ScheduleRules.terminal(s.getString("status"))) {
        Toast.makeText(this, "Esta programación ya terminó.", Toast.LENGTH_SHORT).show();
        backToApp(); return;
      }
      // The "snooze" action skips publishing entirely and offers only the postpone dialog.
      if ("snooze".equals(getIntent().getStringExtra("action"))) showSnooze();
      else chooseTarget();
    } catch (Exception e) { error(e.getMessage()); }
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean("awaitingResult", awaitingResult);
    out.putString("chosenPackage", chosenPackage); out.putString("targetId", targetId);
    out.putBoolean("awaitingPicker", awaitingPicker);
    out.putInt("pickerRevision", pickerRevision);
    // The component is stored as its flattenToString form, and onCreate rebuilds it with
    // unflattenFromString.
    out.putString("pendingFeedComponent", pendingFeedComponent == null ? null : pendingFeedComponent.flattenToString());
  }

  private void chooseTarget() {
    try {
      JSONObject schedule = store.require(id);
      // forOpen throws when the requested target is already published or absent, which ends in the
      // error dialog. A null result means every target is published.
      JSONObject open = PublishTargets.forOpen(schedule, getIntent().getStringExtra("target"));
      if (open == null) { backToApp(); return; }
      targetId = open.getString("id");
      chosenPackage = null;
      pendingFeedComponent = null;
      // Each non-WhatsApp target maps to one package. The install message keeps only the network
      // part of the label: "Instagram · Publicación" split at " · " gives "Instagram".
      if (!targetId.equals("whatsapp-status")) {
        String target = SocialPublishProviders.packageFor(this, targetId);
        if (!WhatsAppCapabilities.installed(this, target)) {
          error("Instala " + PublishTargets.label(targetId).split(" · ")[0] + " para continuar. También puedes editar los destinos en Programados."); return;
        }
        launch(target, false);
        return;
      }
      boolean business = WhatsAppCapabilities.installed(this, WhatsAppBusinessProvider.BUSINESS);
      boolean personal = WhatsAppCapabilities.installed(this, WhatsAppStatusProvider.CONSUMER);
      String preference = WhatsAppCapabilities.preference(this);
      // With both WhatsApp apps installed and the preference "ask", the user picks: item 0 opens
      // Business, item 1 the personal app. "Volver" or cancelling returns to the app.
      if (business && personal && preference.equals("ask")) {
        new AlertDialog.Builder(this).setTitle("Publicar en")
          .setItems(new String[]{"WhatsApp Business", "WhatsApp"},
            (d, w) -> launch(w == 0 ? WhatsAppBusinessProvider.BUSINESS : WhatsAppStatusProvider.CONSUMER, false))
          .setNegativeButton("Volver", (d, w) -> backToApp()).setOnCancelListener(d -> backToApp()).show();
        return;
      }
      if (!business && !personal) {
        error("Instala WhatsApp o WhatsApp Business para publicar este Estado. Tu programación sigue guardada."); return;
      }
      // Otherwise the stored preference decides. A null or uninstalled result ends in the error
      // dialog instead of a launch.
      String target = WhatsAppCapabilities.preferredPackage(preference, business, personal);
      if (target == null || !WhatsAppCapabilities.installed(this, target)) {
        error("El WhatsApp que elegiste no está instalado. Cambia entre WhatsApp personal y Business en Programados.");
        return;
      }
      launch(target, false);
    } catch (Exception e) { error(e.getMessage()); }
  }

  private void launch(String packageName, boolean fallback) {
    launch(packageName, fallback, null);
  }

  /**
   * packageName is the app to open. fallback marks the single retry, and another rejection is
   * thrown instead of retried. preselected is a receiver picked through the chooser.
   */
  private void launch(String packageName, boolean fallback, ComponentName preselected) {
    // Clearing the receiver first means an attempt that fails or is redirected to the picker
    // leaves nothing for onActivityResult to confirm.
    chosenPackage = packageName; pendingFeedComponent = null;
    JSONObject schedule; PublishProvider provider; Uri fileUri;
    try {
      schedule = store.require(id);
      JSONObject current = PublishTargets.forOpen(schedule, targetId);
      // The schedule is re-read because it may have changed since chooseTarget or the picker. A
      // terminal status or a different current target aborts through the catch below.
      if (ScheduleRules.terminal(schedule.getString("status"))
        || current == null || !current.getString("id").equals(targetId))
          throw new IllegalStateException("La programación cambió. Vuelve a Programados.");
      File file = new PreparedFiles(this).media(schedule);
      // An Instagram feed image is converted first. The mime and byte fields are changed on a
      // copy, so the later mime checks and the provider see the converted file while the loaded
      // schedule stays as read.
      if ("instagram-post".equals(targetId) && schedule.getString("mime").startsWith("image/")) {
        file = InstagramFeedMedia.prepare(this, file);
        schedule = new JSONObject(schedule.toString()).put("mime", "image/jpeg").put("bytes", file.length());
      }
      fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
      provider = SocialPublishProviders.provider(this, targetId, packageName, schedule, fileUri, fallback);
      // An explicit picker choice takes priority over the provider's automatic receiver. When
      // neither exists but the feed accepts the mime, the system picker opens with request 701 and
      // the revision is recorded so the reply can be checked.
      if (provider instanceof FeedShareProvider) {
        FeedShareProvider feed = (FeedShareProvider) provider;
        ComponentName automatic = preselected == null
          ? feed.automatic(this, schedule.getString("mime")) : preselected;
        if (automatic == null && feed.available(this, schedule.getString("mime"))) {
          pickerRevision = schedule.getInt("revision"); awaitingPicker = true;
          store.log(id, "feed_choose_receiver", targetId);
          try { startActivityForResult(feed.picker(schedule.getString("mime")), 701); }
          catch (ActivityNotFoundException | SecurityException ignored) {
            // When no picker can be shown, launch retries as the fallback attempt without a
            // preselected receiver.
            awaitingPicker = false;
            store.log(id, "feed_picker_unavailable", targetId);
            launch(packageName, true);
          }
          return;
        }
        // A known receiver replaces the provider with one addressed directly to that component.
        if (automatic != null) provider = new FeedShareProvider(targetId, automatic);
      }
      // A provider that refuses this mime is swapped for the generic Android share of the same
      // package. If that also refuses, the exception reaches the outer catch.
      if (!provider.available(this, schedule.getString("mime"))) provider = new AndroidShareProvider(packageName);
      if (!provider.available(this, schedule.getString("mime")))
        throw new IllegalStateException("Esta instalación no puede recibir la pieza. Actualiza la red social o utiliza otro formato.");
      Intent intent = provider.prepare(this, schedule, fileUri);
      boolean persistFeedRoute = provider instanceof FeedShareProvider;
      // Only feed routes keep their component, so onActivityResult can confirm the receiver after
      // the share.
      if (persistFeedRoute) {
        pendingFeedComponent = intent.getComponent();
        store.log(id, "feed_receiver", pendingFeedComponent.flattenToString());
      }
      // A non-empty caption goes on the clipboard under "Texto de venta" before the other app
      // opens, and the toast below mentions it.
      if (!schedule.optString("caption").isEmpty()) getSystemService(ClipboardManager.class)
        .setPrimaryClip(ClipData.newPlainText("Texto de venta", schedule.optString("caption")));
      // The event carries provider, target and manualTarget, the keys PublishTargets.change checks
      // to select an explicit target. The returned schedule is passed to ScheduleEngine.cancel.
      JSONObject opened = store.change(id, schedule.getInt("revision"), "opened",
        new JSONObject().put("provider", provider.id()).put("target", targetId)
          .put("manualTarget", true));
      new ScheduleEngine(this).cancel(opened);
      // The flag is set before the launch so that a recreation while the other app is open
      // restores the waiting state.
      awaitingResult = true;
      try { startActivityForResult(intent, 700); }
      catch (ActivityNotFoundException | SecurityException rejected) {
        // A refused intent is logged, a feed provider forgets its receiver for this mime, and the
        // launch is retried once with fallback true. A second refusal is rethrown into the outer
        // catch.
        awaitingResult = false;
        store.log(id, "provider_rejected", provider.id());
        if (provider instanceof FeedShareProvider) ((FeedShareProvider) provider).forget(this, opened.getString("mime"));
        if (fallback) throw rejected;
        launch(packageName, true); return;
      }
      // The generic share sheet needs the user to choose the destination. For example, provider
      // "android-share" with target "facebook-story" shows "Elige Historia en la red social. ".
      String message = provider.id().startsWith("android-share") ? (targetId.equals("whatsapp-status")
        ? "Elige Mi estado. " : targetId.endsWith("story") ? "Elige Historia en la red social. " : "Elige Publicación en la red social. ") : "";
      if (!opened.optString("caption").isEmpty()) message += "Texto de venta copiado.";
      if (!message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      awaitingResult = false;
      // Marks the target failed only while it is still the current one.
      try {
        JSONObject current = store.require(id);
        JSONObject next = PublishTargets.next(current);
        if (!ScheduleRules.terminal(current.getString("status")) && next != null
          && next.optString("id").equals(targetId))
          store.change(id, current.getInt("revision"), "failed",
            new JSONObject().put("target", targetId).put("error",
              e.getMessage() == null ? "No se pudo abrir la red elegida." : e.getMessage()));
      } catch (Exception ignored) {}
      // The user sees the original error, and a null message gives the dialog its default text.
      error(e.getMessage()); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Request 701 is the picker's answer and 700 the end of the share. Any other code is ignored.
    if (request == 701) {
      awaitingPicker = false;
      // A chosen component is accepted only if the revision and current target match and it can
      // take the mime. launch then runs with that component preselected and the package from
      // FeedRouteRules.
      if (result == Activity.RESULT_OK && data != null && data.getComponent() != null) {
        try {
          JSONObject schedule = store.require(id);
          JSONObject open = PublishTargets.forOpen(schedule, targetId);
          if (schedule.getInt("revision") != pickerRevision || open == null
              || !open.getString("id").equals(targetId))
            throw new IllegalStateException("La programación cambió. Vuelve a Programados.");
          if (!new FeedShareProvider(targetId, data.getComponent()).available(this, schedule.getString("mime")))
            throw new IllegalStateException("Esa opción no puede recibir la pieza. Vuelve a intentarlo.");
          launch(FeedRouteRules.packageName(targetId), false, data.getComponent());
        } catch (Exception e) { error(e.getMessage()); }
        return;
      }
      // A cancelled or empty picker result is logged and returns to the app without marking the
      // target failed.
      store.log(id, "feed_choice_cancelled", targetId);
      backToApp(); return;
    }
    if (request != 700) return;
    // The feed receiver that opened is remembered, so the next feed share goes straight to it.
    if (pendingFeedComponent != null) try {
      new FeedShareProvider(targetId, pendingFeedComponent).confirm(this, store.require(id).getString("mime"));
    } catch (Exception ignored) {}
    // The share's result code is not inspected. The target stays as recorded and control returns
    // to the app.
    awaitingResult = false; backToApp();
  }

  private void showSnooze() {
    new AlertDialog.Builder(this).setTitle("Recordármelo en…").setItems(new String[]{"10 minutos", "30 minutos", "1 hora"}, (d, w) -> {
      try {
        // Indexes line up with the three labels, so choice 1 ("30 minutos") postpones by 30. The
        // returned schedule is cancelled and then armed again.
        int[] minutes = {10, 30, 60};
        JSONObject s = store.change(id, -1, "postponed", new JSONObject().put("minutes", minutes[w]));
        ScheduleEngine engine = new ScheduleEngine(this);
        engine.cancel(s);
        engine.arm(s);
        Toast.makeText(this, "Programación pospuesta", Toast.LENGTH_SHORT).show();
        finish();
      } catch (Exception e) { error(e.getMessage()); }
    }).setNegativeButton("Volver", (d, w) -> finish()).setOnCancelListener(d -> finish()).show();
  }

  private void error(String message) {
    // No dialog is built for an activity that is already finishing. Both "Volver" and cancelling
    // return to the app.
    if (isFinishing()) return;
    new AlertDialog.Builder(this).setTitle("Tu publicación sigue guardada")
      .setMessage(message == null ? "No se pudo abrir la red. Inténtalo desde Programados." : message)
      .setPositiveButton("Volver", (d, w) -> backToApp())
      .setOnCancelListener(d -> backToApp()).show();
  }

  private void backToApp() {
    if (finishingFlow) return;
    finishingFlow = true;
    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of stacking a
    // new copy.
    startActivity(new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }
}
