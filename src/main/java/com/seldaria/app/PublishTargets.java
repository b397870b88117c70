/*
 * Models a schedule's manual publishing targets as JSON objects with an id and a status of
 * pending, opened, published or failed. list turns a schedule into a copy sorted by ORDER, and
 * next and forOpen pick the target to work on. validate checks the target statuses against the
 * schedule status. change applies an action to that list and returns it, rebuilding through
 * selection when a reschedule carries new targets. Published targets are kept through resets and
 * rebuilds.
 */
package com.seldaria.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Manual-target registry and its state transitions. */
public final class PublishTargets {
  /**
   * This canonical order fixes how list and selection sort targets, and its seven entries bound
   * the length check in list.
   */
  public static final String[] ORDER = {
    "whatsapp-status",
    "instagram-story", "instagram-post",
    "facebook-story", "facebook-post",
    "tiktok-story", "tiktok-post"
  };

  public static boolean valid(String id) { return Arrays.asList(ORDER).contains(id); }

  public static String label(String id) {
    // Any id that matches no known prefix is treated as TikTok. For example, "facebook-story"
    // gives "Facebook · Historia" and "whatsapp-status" gives "WhatsApp · Estado".
    String network = id.startsWith("whatsapp") ? "WhatsApp"
      : id.startsWith("instagram") ? "Instagram" : id.startsWith("facebook") ? "Facebook" : "TikTok";
    return network + " · " + (id.endsWith("post") ? "Publicación" : (id.startsWith("whatsapp") ? "Estado" : "Historia"));
  }

  public static JSONArray list(JSONObject schedule) throws Exception {
    // A schedule without "targets" becomes one whatsapp-status target. It takes the schedule
    // status when that is published, opened or failed, and pending otherwise.
    if (!schedule.has("targets")) {
      String old = schedule.optString("status");
      String state = old.equals("published") ? "published" : old.equals("opened") ? "opened"
        : old.equals("failed") ? "failed" : "pending";
      JSONObject only = new JSONObject().put("id", "whatsapp-status").put("status", state);
      if (!schedule.isNull("publishedAt")) only.put("publishedAt", schedule.optString("publishedAt"));
      return new JSONArray().put(only);
    }
    JSONArray original = schedule.getJSONArray("targets");
    JSONArray sorted = new JSONArray();
    Set<String> seen = new HashSet<>();
    // Between 1 and 7 entries are allowed, each with a valid unique id and a known status.
    // Anything else throws instead of being skipped.
    if (original.length() < 1 || original.length() > 7) throw new IllegalArgumentException("Elige al menos un destino.");
    for (int i = 0; i < original.length(); i++) {
      JSONObject item = original.getJSONObject(i);
      String id = item.optString("id"), status = item.optString("status");
      if (!valid(id) || !seen.add(id)
        || !Arrays.asList("pending","opened","published","failed").contains(status))
          throw new IllegalArgumentException("Revisa los destinos seleccionados.");
    }
    // Entries are deep-copied in ORDER, so callers can edit the result without touching the
    // schedule. For example, [facebook-post, whatsapp-status] comes out with whatsapp-status
    // first.
    for (String id : ORDER) for (int i = 0; i < original.length(); i++)
      if (original.getJSONObject(i).getString("id").equals(id))
        sorted.put(new JSONObject(original.getJSONObject(i).toString()));
    return sorted;
  }

  /** An opened target stays current before the first unpublished one. */
  public static JSONObject next(JSONArray targets) throws Exception {
    // An opened target is returned wherever it sits. Otherwise failed and pending both count as
    // unpublished, so [published, failed, opened] returns the third entry, and null means every
    // target is published.
    for (int i = 0; i < targets.length(); i++)
      if (targets.getJSONObject(i).optString("status").equals("opened")) return targets.getJSONObject(i);
    for (int i = 0; i < targets.length(); i++)
      if (!targets.getJSONObject(i).getString("status").equals("published")) return targets.getJSONObject(i);
    return null;
  }

  public static JSONObject next(JSONObject schedule) throws Exception { return next(list(schedule)); }

  /** Returns the requested unpublished target, or the next one when none is requested. */
  public static JSONObject forOpen(JSONObject schedule, String requested) throws Exception {
    // A requested target that is published or absent throws instead of returning null.
    if (requested == null || requested.isEmpty()) return next(schedule);
    JSONArray targets = list(schedule);
    for (int i = 0; i < targets.length(); i++) {
      JSONObject item = targets.getJSONObject(i);
      if (item.getString("id").equals(requested) && !item.getString("status").equals("published"))
        return item;
    }
    throw new IllegalArgumentException("El destino cambió. Actualiza la publicación.");
  }

  /** Checks that the target statuses agree with the schedule status. */
  public static void validate(JSONObject schedule) throws Exception {
    // Throws on any of these: more than one opened target; schedule "opened" but the current
    // target not opened; some target opened while the schedule is not; or schedule "published"
    // while a target is still unpublished.
    JSONArray targets = list(schedule);
    JSONObject current = next(targets);
    int opened = 0;
    for (int i = 0; i < targets.length(); i++)
      if (targets.getJSONObject(i).getString("status").equals("opened")) opened++;
    boolean campaignOpen = schedule.optString("status").equals("opened");
    if (opened > 1 || (campaignOpen && (current == null || !current.optString("status").equals("opened")))
      || (!campaignOpen && opened > 0)
      || (schedule.optString("status").equals("published") && current != null))
        throw new IllegalArgumentException("El registro de destinos no coincide con la publicación.");
  }

  /** Rebuilds a campaign while retaining published targets at their canonical positions. */
  public static JSONArray selection(JSONArray requested, JSONArray old) throws Exception {
    Set<String> wanted = new HashSet<>();
    // An empty request or a repeated or unknown id throws.
    if (requested.length() == 0) throw new IllegalArgumentException("Elige al menos un destino.");
    for (int i = 0; i < requested.length(); i++) {
      String id = requested.getString(i);
      if (!valid(id) || !wanted.add(id))
        throw new IllegalArgumentException("Revisa los destinos seleccionados.");
    }
    JSONArray out = new JSONArray();
    // For each id in ORDER, an old published entry is kept, otherwise a requested id is added as
    // pending. Unrequested unpublished targets are dropped. For example, old [whatsapp-status
    // published] with request [instagram-post] gives both, in that order.
    for (String id : ORDER) {
      JSONObject published = null;
      for (int i = 0; i < old.length(); i++) {
        JSONObject item = old.getJSONObject(i);
        if (item.getString("id").equals(id) && item.getString("status").equals("published")) published = item;
      }
      if (published != null) out.put(published);
      else if (wanted.contains(id)) out.put(new JSONObject().put("id", id).put("status", "pending"));
    }
    // A selection with nothing left to open throws, for example a request naming only targets
    // already published.
    if (next(out) == null) throw new IllegalArgumentException("Elige un destino pendiente.");
    return out;
  }

  /**
   * Works on a fresh copy from list and returns it. The caller decides whether to store it.
   */
  public static JSONArray change(JSONObject schedule, String action, JSONObject event,
      String timestamp) throws Exception {
    JSONArray targets = list(schedule);
    JSONObject current = next(targets);
    // A manual "opened" selects the event's target instead of next, throws if it is published or
    // absent, and resets every other opened target to pending first.
    if (action.equals("opened") && event.optBoolean("manualTarget") && event.has("target")) {
      current = null;
      for (int i = 0; i < targets.length(); i++)
        if (targets.getJSONObject(i).getString("id").equals(event.getString("target")))
          current = !targets.getJSONObject(i).getString("status").equals("published") ? targets.getJSONObject(i) : null;
      if (current == null) throw new IllegalStateException("El destino cambió. Actualiza la publicación.");
      for (int i = 0; i < targets.length(); i++) if (targets.getJSONObject(i).getString("status").equals("opened")) targets.getJSONObject(i).put("status", "pending");
    }
    // Any event naming a target must match the current target, so a stale screen cannot change a
    // different one.
    if (event.has("target") && (current == null || !current.getString("id").equals(event.getString("target"))))
      throw new IllegalStateException("El destino cambió. Actualiza la publicación.");
    if (Arrays.asList("opened","published","not-published","failed").contains(action)) {
      if (current == null) throw new IllegalStateException("Ya publicaste en todos los destinos.");
      // "published" is allowed only after "opened", and "not-published" puts the target back to
      // pending.
      if (action.equals("published") && !current.getString("status").equals("opened"))
        throw new IllegalStateException("Abre la publicación y confirma después de publicarla.");
      current.put("status", action.equals("not-published") ? "pending" : action).put("updatedAt", timestamp);
      if (action.equals("opened")) {
        current.put("openedAt", timestamp).put("provider", event.optString("provider", "android-share"));
        current.remove("error");
      }
      if (action.equals("published")) {
        current.put("publishedAt", timestamp).put("confirmationSource", "manual");
        current.remove("error");
      }
      if (action.equals("failed"))
        current.put("error", event.optString("error", "No se pudo abrir la publicación."));
    }
    // Rescheduling, postponing and cancelling reset every unpublished target to pending and clear
    // its error.
    if (action.equals("rescheduled") || action.equals("postponed") || action.equals("cancelled"))
      for (int i = 0; i < targets.length(); i++) {
        JSONObject item = targets.getJSONObject(i);
        if (!item.getString("status").equals("published")) { item.put("status", "pending"); item.remove("error"); }
      }
    if (action.equals("rescheduled") && event.has("targets"))
      return selection(event.getJSONArray("targets"), targets);
    return targets;
  }
}
