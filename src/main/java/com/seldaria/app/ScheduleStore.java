/*
 * Stores scheduled publishing jobs in SQLite as whole JSON documents, copying id, status, next_at
 * and revision into columns so the table can be indexed and sorted without parsing JSON. Callers
 * take the one shared instance from get, add jobs with create, move them through states with
 * change, and record alarm and notification outcomes with alarmFailure, alarmRecovered and notice.
 * Each of these rewrites the full row through put, raises the revision, and appends a line to a
 * capped events table through log. The data-access methods are synchronized on the shared
 * instance. change also wraps its read, transition, validation and write in one database
 * transaction.
 */
package com.seldaria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleStore extends SQLiteOpenHelper {
    /**
     * alarmFailure stores this exact text as the job's error, and alarmRecovered clears the error
     * only while it still equals this text, so any other error survives a recovery.
     */
    static final String ALARM_ERROR = "Android no pudo activar el aviso. Abre Programados y cambia la fecha para reintentarlo.";
    private static ScheduleStore instance;
    /**
     * Builds the helper lazily from the application context, so holding it never keeps an Activity
     * alive; synchronized so that two threads cannot create two helpers on one file.
     */
    public static synchronized ScheduleStore get(Context context) {
        if (instance == null) instance = new ScheduleStore(context.getApplicationContext());
        return instance;
    }
    private ScheduleStore(Context context) {
        super(context, "vende_schedules.db", null, 1);
        // Write-ahead logging lets reads proceed while a write is in progress.
        setWriteAheadLoggingEnabled(true);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        // next_at holds epoch milliseconds taken from the JSON nextAt by put; the data column is
        // the source of truth and the other columns are copies of it.
        db.execSQL("CREATE TABLE jobs (id TEXT PRIMARY KEY NOT NULL, status TEXT NOT NULL, next_at INTEGER NOT NULL, revision INTEGER NOT NULL, data TEXT NOT NULL)");
        db.execSQL("CREATE INDEX idx_jobs_status_next_at ON jobs(status, next_at)");
        // seq only grows, and log relies on that to keep the newest 500 rows.
        db.execSQL("CREATE TABLE events (seq INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, event TEXT NOT NULL, at INTEGER NOT NULL, code TEXT)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int previousVersion, int currentVersion) {}
    /**
     * Returns a freshly parsed copy, or null when no row has this id; edits to the copy reach the
     * database only through put.
     */
    public synchronized JSONObject find(String id) throws Exception {
        Cursor cursor = getReadableDatabase().query("jobs", new String[]{"data"}, "id=?", new String[]{id}, null, null, null);
        try { return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null; } finally { cursor.close(); }
    }
    /**
     * Same lookup as find, but a missing id becomes an IllegalArgumentException carrying a
     * user-facing message, which every mutating method depends on.
     */
    public synchronized JSONObject require(String id) throws Exception {
        JSONObject job = find(id); if (job == null) throw new IllegalArgumentException("No encontramos esta programación."); return job;
    }
    public synchronized JSONArray all() throws Exception {
        JSONArray result = new JSONArray();
        // Earliest next_at first; each element is parsed anew from the data column.
        Cursor cursor = getReadableDatabase().query("jobs", new String[]{"data"}, null, null, null, null, "next_at ASC");
        try { while (cursor.moveToNext()) result.put(new JSONObject(cursor.getString(0))); } finally { cursor.close(); }
        return result;
    }
    /**
     * Throws IllegalArgumentException with a user-facing message on the first rule that fails. A
     * missing bytes field reads as 0 and is rejected, and the upper limit is 104,857,600 bytes. A
     * missing recurrence object makes getJSONObject throw JSONException instead.
     */
    public static void validate(JSONObject job) throws Exception {
        if (!ScheduleRules.validId(job.optString("id")) || !ScheduleRules.STATES.contains(job.optString("status"))) throw new IllegalArgumentException("Programación inválida.");
        String title = job.optString("title"), mime = job.optString("mime");
        // A missing caption reads as empty and passes; a title made only of spaces fails.
        if (title.trim().isEmpty() || title.length() > 180 || job.optString("caption").length() > 10_000) throw new IllegalArgumentException("Revisa el nombre y el texto.");
        if (!mime.equals("image/jpeg") && !mime.equals("image/png") && !mime.equals("video/mp4")) throw new IllegalArgumentException("Para programar usa JPG, PNG o MP4.");
        long bytes = job.optLong("bytes"); if (bytes < 1 || bytes > 100L * 1024 * 1024) throw new IllegalArgumentException("La pieza supera el límite de 100 MB o está vacía.");
        // Only checks that the three timestamps parse; any exception ScheduleRules.epoch raises
        // propagates unchanged.
        for (String key : new String[]{"createdAt", "scheduledAt", "nextAt"}) ScheduleRules.epoch(job.optString(key));
        if (!job.getJSONObject("recurrence").optString("type").equals("once")) throw new IllegalArgumentException("Por ahora solo se admiten publicaciones únicas.");
        if (job.optInt("revision", 0) < 1) throw new IllegalArgumentException("Versión inválida.");
        PublishTargets.validate(job);
    }
    /**
     * CONFLICT_REPLACE overwrites an existing row with the same id, which is why create checks
     * find first. A return value of -1 is turned into an exception.
     */
    private void put(JSONObject job) throws Exception {
        ContentValues values = new ContentValues();
        values.put("id", job.getString("id"));
        values.put("status", job.getString("status"));
        values.put("next_at", ScheduleRules.epoch(job.getString("nextAt")));
        values.put("revision", job.getInt("revision"));
        values.put("data", job.toString());
        if (getWritableDatabase().insertWithOnConflict("jobs", null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new SQLiteException("No se guardó la programación.");
    }
    // Rejects a "best" time when another job on the same platform already holds a slot within one hour.
    private void checkBestTime(JSONObject scheduledJob) throws Exception {
        // Applies only when timingMode is "best". Every other job is compared except this same id
        // and jobs in cancelled or draft status. Accounts conflict when they are equal or when
        // either is the default "device".
        if (!scheduledJob.optString("timingMode").equals("best")) return; long scheduled = ScheduleRules.epoch(scheduledJob.getString("nextAt")); JSONArray all = all(); JSONArray targets = PublishTargets.list(scheduledJob);
        // The reserved time is the target's own publishedAt, or else the job's, when the target is
        // published; otherwise it is the other job's nextAt. The one-hour window is exclusive:
        // 10:00 against 10:59 conflicts, 10:00 against 11:00 does not. Targets clash when the part
        // of their ids before the first hyphen matches, such as instagram-post and
        // instagram-story.
        for (int i = 0; i < all.length(); i++) { JSONObject other = all.getJSONObject(i); if (other.optString("id").equals(scheduledJob.optString("id")) || other.optString("status").equals("cancelled") || other.optString("status").equals("draft")) continue; String scheduledAccount = scheduledJob.optString("accountId", "device"); String otherAccount = other.optString("accountId", "device"); if (!scheduledAccount.equals("device") && !otherAccount.equals("device") && !scheduledAccount.equals(otherAccount)) continue; JSONArray otherTargets = PublishTargets.list(other); for (int j = 0; j < otherTargets.length(); j++) { JSONObject otherTarget = otherTargets.getJSONObject(j); String reservedAt = otherTarget.optString("status").equals("published") ? otherTarget.optString("publishedAt", other.optString("publishedAt")) : other.optString("nextAt"); if (reservedAt.isEmpty() || reservedAt.equals("null") || Math.abs(scheduled - ScheduleRules.epoch(reservedAt)) >= 3_600_000L) continue; for (int k = 0; k < targets.length(); k++) { JSONObject target = targets.getJSONObject(k); if (!target.optString("status").equals("published") && target.getString("id").split("-")[0].equals(otherTarget.getString("id").split("-")[0])) throw new IllegalArgumentException("Esta mejor hora ya está ocupada. Elige otra hora disponible."); } } }
    }
    public synchronized JSONObject create(JSONObject submitted, String fileName, String sha256) throws Exception {
        // The toString round trip gives a deep copy, so the caller's object is not changed by
        // removing mediaPath and blob or by adding fileName and sha256.
        JSONObject job = new JSONObject(submitted.toString()); validate(job); if (find(job.getString("id")) != null) throw new IllegalArgumentException("Esta programación ya existe."); checkBestTime(job); job.remove("mediaPath"); job.remove("blob"); job.put("fileName", fileName); job.put("sha256", sha256); put(job); log(job.getString("id"), "stored", null); return job;
    }
    /**
     * A negative expectedRevision skips the optimistic check. Any exception ends the transaction
     * without marking it successful, so nothing is written.
     */
    public synchronized JSONObject change(String id, int expectedRevision, String action, JSONObject event) throws Exception {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
            JSONObject job = require(id); if (expectedRevision >= 0 && job.getInt("revision") != expectedRevision) throw new IllegalStateException("La programación cambió. Actualiza e inténtalo de nuevo.");
            long now = System.currentTimeMillis(); String at = ScheduleRules.iso(now), status = job.getString("status");
            // "ready" is a no-op for an inactive job or one whose nextAt is still in the future;
            // it commits and returns the job with no revision bump.
            if (action.equals("ready") && (!ScheduleRules.active(status) || ScheduleRules.epoch(job.getString("nextAt")) > now)) { db.setTransactionSuccessful(); return job; }
            // openTarget is read before PublishTargets.change rewrites the targets, so it names
            // the target this action applied to.
            JSONObject openTarget = action.equals("opened") && event.optBoolean("manualTarget") ? PublishTargets.forOpen(job, event.optString("target")) : PublishTargets.next(job); JSONArray targets = PublishTargets.change(job, action, event, at);
            job.put("status", ScheduleRules.next(status, action)); job.put("updatedAt", at); job.put("revision", job.getInt("revision") + 1); job.put("targets", targets); job.put("schemaVersion", 2);
            switch (action) {
                case "opened": job.put("openedAt", at); job.put("provider", event.optString("provider", "android-share")); job.remove("error"); break;
                // With no target left, the job keeps the status from ScheduleRules.next and gets
                // publishedAt. Otherwise it goes back to "ready" so the next target can be opened.
                case "published": if (PublishTargets.next(targets) == null) { job.put("publishedAt", at); job.put("confirmationSource", "manual"); } else { job.put("status", "ready"); job.put("publishedAt", JSONObject.NULL); job.remove("confirmationSource"); job.remove("error"); } break;
                // A missing minutes value reads as 0. standardAt is read after nextAt is replaced,
                // so it receives the new time.
                case "postponed": job.put("nextAt", ScheduleRules.iso(ScheduleRules.snooze(event.optInt("minutes"), now))); job.put("timingMode", "standard"); job.put("standardAt", job.getString("nextAt")); job.put("postponedAt", at); job.put("notifiedAt", JSONObject.NULL); job.remove("error"); break;
                // The new time must be strictly after now. standardAt defaults to the nextAt just
                // written. An objective outside the four listed values is ignored, and
                // campaignName is cut to 80 characters.
                case "rescheduled": long next = ScheduleRules.epoch(event.optString("nextAt")); if (next <= now) throw new IllegalArgumentException("Elige una hora futura."); job.put("nextAt", ScheduleRules.iso(next)); job.put("timingMode", event.optString("timingMode").equals("best") ? "best" : "standard"); job.put("standardAt", ScheduleRules.iso(ScheduleRules.epoch(event.optString("standardAt", job.getString("nextAt"))))); job.put("accountId", event.optString("accountId", job.optString("accountId", "device"))); job.put("notifiedAt", JSONObject.NULL); job.remove("error"); String objective = event.optString("objective"); if (Arrays.asList("sales", "conversations", "views", "interactions").contains(objective)) job.put("objective", objective); if (event.has("campaignName")) { String campaign = event.optString("campaignName"); job.put("campaignName", campaign.substring(0, Math.min(80, campaign.length()))); } break;
                case "failed": job.put("error", event.optString("error", "No se pudo abrir la pieza.")); break;
                case "cancelled": job.put("cancelledAt", at); break;
            }
            // The target id is attached to the history entry just appended, only for these four
            // actions.
            history(job, action, at); if (openTarget != null && Arrays.asList("opened", "published", "not-published", "failed").contains(action)) { JSONArray list = job.getJSONArray("history"); list.getJSONObject(list.length()-1).put("target", openTarget.getString("id")); }
            // Validates the changed job before saving it, and rechecks the best-time slot only on
            // reschedule.
            validate(job); if (action.equals("rescheduled")) checkBestTime(job); put(job); log(id, action, openTarget == null ? null : openTarget.getString("id")); db.setTransactionSuccessful(); return job;
        } finally { db.endTransaction(); }
    }
    /**
     * Runs outside a transaction. Terminal statuses are left untouched; otherwise the revision
     * bump makes a change call holding the older revision fail.
     */
    public synchronized void alarmFailure(String id) throws Exception {
        JSONObject job = require(id); if (ScheduleRules.terminal(job.getString("status"))) return;
        job.put("error", ALARM_ERROR); job.put("revision", job.getInt("revision") + 1); put(job); log(id, "alarm_registration_failed", "ALARM_UNAVAILABLE");
    }
    public synchronized void alarmRecovered(String id) throws Exception {
        JSONObject job = require(id); if (!ALARM_ERROR.equals(job.optString("error"))) return;
        job.remove("error"); job.put("revision", job.getInt("revision") + 1); put(job); log(id, "alarm_recovered", null);
    }
    /**
     * Jobs not in "ready" are returned unchanged. A failed delivery stores the given error text
     * and adds no history entry.
     */
    public synchronized JSONObject notice(String id, boolean delivered, String error) throws Exception {
        JSONObject job = require(id); if (!job.getString("status").equals("ready")) return job;
        if (delivered) { job.put("notifiedAt", ScheduleRules.iso(System.currentTimeMillis())); job.remove("error"); history(job, "notified", job.getString("notifiedAt")); } else job.put("error", error); job.put("revision", job.getInt("revision") + 1); put(job); log(id, delivered ? "notified" : "notification_blocked", delivered ? null : "NOTIFICATIONS_DISABLED"); return job;
    }
    private void history(JSONObject job, String event, String at) throws Exception {
        // Keeps at most the last 99 old entries plus the new one; with 150 entries, indices 51 to
        // 149 are copied and then one is added, giving 100.
        JSONArray current = job.optJSONArray("history"), next = new JSONArray(); if (current != null) for (int i = Math.max(0, current.length() - 99); i < current.length(); i++) next.put(current.get(i));
        next.put(new JSONObject().put("event", event).put("at", at)); job.put("history", next);
    }
    /**
     * Failures are caught and only written to logcat, so a broken diagnostic write never aborts
     * the calling update.
     */
    public synchronized void log(String id, String event, String code) {
        Log.i("VendeSchedule", event + " id=" + (id == null ? "-" : id) + (code == null ? "" : " code=" + code));
        try {
            ContentValues values = new ContentValues(); values.put("job_id", id); values.put("event", event); values.put("at", System.currentTimeMillis()); values.put("code", code);
            getWritableDatabase().insert("events", null, values); getWritableDatabase().execSQL("DELETE FROM events WHERE seq NOT IN (SELECT seq FROM events ORDER BY seq DESC LIMIT 500)");
        } catch (Exception error) { Log.e("VendeSchedule", "diagnostic_storage_failed"); }
    }
    /**
     * Returns the 200 newest events, newest first; a null job_id or code leaves that key out,
     * since putting null into a JSONObject removes the key.
     */
    public synchronized JSONArray diagnostics() throws Exception {
        JSONArray result = new JSONArray();
        Cursor cursor = getReadableDatabase().query("events", null, null, null, null, null, "seq DESC", "200");
        try { while (cursor.moveToNext()) result.put(new JSONObject().put("jobId", cursor.getString(cursor.getColumnIndexOrThrow("job_id"))).put("event", cursor.getString(cursor.getColumnIndexOrThrow("event"))).put("at", cursor.getLong(cursor.getColumnIndexOrThrow("at"))).put("code", cursor.getString(cursor.getColumnIndexOrThrow("code")))); } finally { cursor.close(); }
        return result;
    }
}
