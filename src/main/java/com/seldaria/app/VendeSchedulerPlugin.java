/*
 * Connects the web layer to native scheduling: it stores schedule records with their media, arms
 * and repairs reminders, streams prepared files in and out as base64 chunks, keeps insights per
 * owner and opens system screens. Most methods hand their work to io, which runs it on
 * ScheduleReceiver.IO, resolves with the returned JSON and turns any exception into a rejection
 * plus a log entry. Media reaches a record in order: beginFile returns a token, appendFile writes
 * chunks, finishFile closes it, then create or createBatch commits the token into a stored record
 * and arms its alarm. recover reconciles alarms on load and on resume, then emits scheduleChanged.
 */
package com.seldaria.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "VendeScheduler",
    permissions = @Permission(alias = "notifications", strings = {
        Manifest.permission.POST_NOTIFICATIONS
    })
)
public class VendeSchedulerPlugin extends Plugin {
    // Work run off the UI thread; it returns the JSON to resolve with, and anything it throws
    // becomes a rejection in io.
    private interface Operation { JSONObject run() throws Exception; }

    private ScheduleStore store;
    private PreparedFiles files;
    // Allows one save dialog at a time; set in exportFile and cleared when launching fails or when
    // exportResult starts.
    private boolean exporting = false;

    @Override
    public void load() {
        files = new PreparedFiles(getContext());
        store = ScheduleStore.get(getContext());
        recover();
    }

    // The rejection uses the exception message when there is one, so the user-facing messages
    // thrown inside operations reach the web layer unchanged; only the exception class name is
    // logged.
    private void io(PluginCall call, Operation operation) {
        ScheduleReceiver.IO.execute(() -> {
            try { call.resolve(JSObject.fromJSONObject(operation.run())); }
            catch (Exception error) {
                store.log(null, "operation_failed", error.getClass().getSimpleName());
                call.reject(error.getMessage() == null ? "No se pudo completar. Revisa el espacio del teléfono." : error.getMessage());
            }
        });
    }

    // The record is copied through its JSON text so the caller's object is left unchanged. If
    // files.media throws IOException, the copy carries the message under error instead of failing
    // the whole call.
    private JSONObject withPath(JSONObject record) throws Exception {
        JSONObject copy = new JSONObject(record.toString());
        try { copy.put("mediaPath", files.media(record).getAbsolutePath()); }
        catch (IOException error) { copy.put("error", error.getMessage()); }
        return copy;
    }

    // Listeners hear scheduleChanged only when reconcile succeeds; a failure is logged and not
    // reported to the web layer.
    private void recover() {
        ScheduleReceiver.IO.execute(() -> {
            try {
                new ScheduleEngine(getContext()).reconcile();
                notifyListeners("scheduleChanged", new JSObject());
            } catch (Exception error) { store.log(null, "recovery_failed", error.getClass().getSimpleName()); }
        });
    }

    @Override
    protected void handleOnResume() { recover(); }

    @PluginMethod
    public void list(PluginCall call) {
        io(call, () -> {
            // Every stored record is returned with its media path added through withPath.
            JSONArray source = store.all(), records = new JSONArray();
            for (int index = 0; index < source.length(); index++) records.put(withPath(source.getJSONObject(index)));
            return new JSONObject().put("records", records);
        });
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        io(call, () -> WhatsAppCapabilities.all(getContext())
            .put("social", SocialPublishProviders.capabilities(getContext())));
    }

    @PluginMethod
    public void repairReminders(PluginCall call) {
        io(call, () -> {
            // Unlike recover, reconcile is called with true here, and its result is returned with
            // the current capabilities attached.
            JSONObject result = new ScheduleEngine(getContext()).reconcile(true);
            result.put("capabilities", WhatsAppCapabilities.all(getContext())
                .put("social", SocialPublishProviders.capabilities(getContext())));
            notifyListeners("scheduleChanged", new JSObject()); return result;
        });
    }

    @PluginMethod public void testNotification(PluginCall call) {
        io(call, () -> { new ScheduleEngine(getContext()).testNotification();
            return new JSONObject().put("sent", true); });
    }

    @PluginMethod public void setPreference(PluginCall call) {
        // With no preference given, business is stored.
        io(call, () -> { WhatsAppCapabilities.preference(getContext(),
            call.getString("preference", "business"));
            return new JSONObject(); });
    }

    @PluginMethod public void beginFile(PluginCall call) {
        // The returned token identifies the prepared file for appendFile, finishFile, discardFile
        // and later create; a missing bytes value makes getLong throw, which rejects the call.
        io(call, () -> new JSONObject().put("token", files.begin(call.getData().getLong("bytes"),
            call.getString("mime", "application/octet-stream"))));
    }
    @PluginMethod public void appendFile(PluginCall call) {
        // The caller supplies the offset of each chunk; a missing base64 field is passed on as an
        // empty string.
        io(call, () -> { files.append(call.getString("token"),
            call.getData().getLong("offset"), call.getString("base64", "")); return new JSONObject(); });
    }
    @PluginMethod public void finishFile(PluginCall call) {
        io(call, () -> { files.finish(call.getString("token")); return new JSONObject(); });
    }
    @PluginMethod
    public void discardFile(PluginCall call) {
        io(call, () -> { files.discard(call.getString("token")); return new JSONObject(); });
    }

    @PluginMethod
    public void finalizeVideo(PluginCall call) {
        io(call, () -> {
            // Only tokens whose stored metadata says video/mp4 are accepted. The converted copy is
            // written to a cache temp file and imported as a new prepared token; the original
            // token is left as it was.
            String original = call.getString("token");
            if (!"video/mp4".equals(files.metadata(original).getString("mime")))
                throw new IOException("Se necesita un video MP4.");
            File compatible = File.createTempFile("compatible-", ".mp4", getContext().getCacheDir());
            try {
                CompatibleVideo.finish(files.temporary(original), compatible);
                String token = files.importPrepared(compatible, "video/mp4");
                // The length is read before the finally block deletes the temp file, which is
                // removed whether or not conversion succeeds.
                return new JSONObject().put("token", token).put("bytes", compatible.length()).put("mime", "video/mp4");
            } finally { compatible.delete(); }
        });
    }

    @PluginMethod
    public void readPreparedFile(PluginCall call) {
        io(call, () -> {
            File file = files.temporary(call.getString("token")); long offset = call.getData().getLong("offset");
            // Offsets outside the file are refused, which also ends a read loop. With a
            // 500,000-byte file and offset 393,216, the chunk is 106,784 bytes and next is
            // 500,000, equal to the length, so one more call would be rejected.
            if (offset < 0 || offset >= file.length()) throw new IOException("Bloque de video inválido.");
            int length = (int) Math.min(192 * 1024, file.length() - offset); byte[] bytes = new byte[length];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) { input.seek(offset); input.readFully(bytes); }
            return new JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("next", offset + length);
        });
    }

    @PluginMethod public void create(PluginCall call) {
        io(call, () -> {
            // The record is validated before the current owner is stamped on it.
            JSONObject record = call.getObject("record"); ScheduleStore.validate(record);
            record.put("owner", InsightsStore.owner(getContext()));
            // Both create and createBatch lock store, so a duplicate check and the insert that
            // follows cannot interleave with another creation.
            synchronized (store) {
                if (store.find(record.getString("id")) != null)
                    throw new IllegalArgumentException("Esta programación ya existe.");
                // If storing fails, the committed media file is deleted so no file is left without
                // a record.
                File file = files.commit(call.getString("token"), record); JSONObject stored;
                try { stored = store.create(record, file.getName(), PreparedFiles.digest(file)); }
                catch (Exception error) { file.delete(); throw error; }
                // A failed alarm does not undo the record; it is flagged with alarmFailure and the
                // record is still returned.
                try { new ScheduleEngine(getContext()).arm(stored); }
                catch (Exception error) { store.alarmFailure(stored.getString("id")); }
                // The record is read back so the response shows any alarm failure state.
                return new JSONObject().put("record", withPath(store.require(stored.getString("id"))));
            }
        });
    }

    @PluginMethod
    public void createBatch(PluginCall call) {
        io(call, () -> {
            // records and tokens are parallel arrays: token index i holds the media for record
            // index i, with 1 to 140 entries of equal length.
            JSONArray records = call.getArray("records"), tokens = call.getArray("tokens");
            if (records == null || tokens == null || records.length() < 1 || records.length() > 140 ||
                records.length() != tokens.length()) throw new IllegalArgumentException("Revisa las publicaciones seleccionadas.");
            // This local list named files shadows the field, so the PreparedFiles instance is
            // reached below as this.files.
            String owner = InsightsStore.owner(getContext()); JSONArray created = new JSONArray(); List<File> files = new ArrayList<>();
            synchronized (store) {
                // Every record is validated, and duplicates within the batch or already stored are
                // refused, before any file is committed.
                Set<String> ids = new HashSet<>();
                for (int index = 0; index < records.length(); index++) {
                    JSONObject record = records.getJSONObject(index); ScheduleStore.validate(record); record.put("owner", owner);
                    if (!ids.add(record.getString("id")) || store.find(record.getString("id")) != null)
                        throw new IllegalArgumentException("La programación ya existe.");
                }
                // All inserts share one SQLite transaction. On any throwable it ends without
                // success, so the rows roll back, the files committed so far are deleted and the
                // error is rethrown.
                SQLiteDatabase database = store.getWritableDatabase(); database.beginTransaction();
                try {
                    for (int index = 0; index < records.length(); index++) {
                        JSONObject record = records.getJSONObject(index);
                        File file = this.files.commit(tokens.getString(index), record); files.add(file);
                        created.put(store.create(record, file.getName(), PreparedFiles.digest(file)));
                    }
                    database.setTransactionSuccessful();
                } catch (Throwable error) { database.endTransaction(); for (File file : files) file.delete(); throw error; }
                database.endTransaction();
            }
            JSONArray result = new JSONArray();
            // Alarms are armed after the lock is released, one record at a time; a failure flags
            // that record and the rest continue.
            for (int index = 0; index < created.length(); index++) {
                JSONObject record = created.getJSONObject(index);
                try { new ScheduleEngine(getContext()).arm(record); }
                catch (Exception error) { store.alarmFailure(record.getString("id")); }
                result.put(withPath(store.require(record.getString("id"))));
            }
            notifyListeners("scheduleChanged", new JSObject());
            return new JSONObject().put("records", result);
        });
    }

    @PluginMethod public void readInsights(PluginCall call) {
        // A fresh InsightsStore is opened for each call and closed by try-with-resources after the
        // read.
        io(call, () -> { try (InsightsStore local = new InsightsStore(getContext())) {
            return local.read(InsightsStore.owner(getContext())); } });
    }
    @PluginMethod public void saveInsight(PluginCall call) {
        io(call, () -> { try (InsightsStore local = new InsightsStore(getContext())) {
            String owner = InsightsStore.owner(getContext());
            // If the account changed since the web layer read its data, the save is refused so the
            // record is not filed under a different owner.
            if (!owner.equals(call.getString("owner")))
                throw new IllegalStateException("La cuenta cambió. Vuelve a abrir Resultados.");
            local.save(owner, call.getObject("record"));
            return new JSONObject().put("saved", true);
        } });
    }

    @PluginMethod public void cacheInsights(PluginCall call) {
        io(call, () -> { try (InsightsStore local = new InsightsStore(getContext())) {
            local.cache(InsightsStore.owner(getContext()), call.getObject("snapshot"));
            return new JSONObject().put("saved", true); } });
    }

    @PluginMethod public void change(PluginCall call) {
        io(call, () -> {
            // revision is -1 when absent, and the whole call data is passed along with the event.
            JSONObject record = store.change(call.getString("id"), call.getInt("revision", -1),
                call.getString("event"), call.getData());
            ScheduleEngine engine = new ScheduleEngine(getContext());
            // The old alarm is cancelled before the changed record is armed again; a failure in
            // either step flags the record.
            try { engine.cancel(record); engine.arm(record); }
            catch (Exception error) { store.alarmFailure(record.getString("id")); }
            notifyListeners("scheduleChanged", new JSObject());
            return new JSONObject().put("record", withPath(store.require(record.getString("id"))));
        });
    }

    @PluginMethod public void publish(PluginCall call) {
        String id = call.getString("id");
        // The id is checked on the calling thread before any UI work; the call resolves once the
        // activity is started, not when publishing ends.
        if (!ScheduleRules.validId(id)) { call.reject("Programación inválida."); return; }
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(new Intent(getActivity(), PublishActivity.class)
                    .putExtra("id", id).putExtra("action", "publish")
                    .putExtra("target", call.getString("target")));
                call.resolve();
            } catch (Exception error) { call.reject("No se pudo abrir la red elegida."); }
        });
    }

    @PluginMethod public void copyText(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A missing text copies an empty string.
            getContext().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Texto de venta", call.getString("text", "")));
            call.resolve();
        });
    }

    @PluginMethod public void requestNotifications(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Below API 33 no runtime permission exists, so that case follows the granted path: if
            // the engine reports notifications off, settings open, otherwise alarms are
            // reconciled.
            if (Build.VERSION.SDK_INT < 33 ||
                getPermissionState("notifications") == PermissionState.GRANTED) {
                if (!new ScheduleEngine(getContext()).notifications()) openNotificationSettings();
                else recover();
                call.resolve(); return;
            }
            // A denied permission opens settings instead of asking again.
            if (getPermissionState("notifications") == PermissionState.DENIED) {
                openNotificationSettings(); call.resolve(); return;
            }
            // The outcome arrives in notificationResult with the same call.
            requestPermissionForAlias("notifications", call, "notificationResult");
        });
    }

    @PermissionCallback private void notificationResult(PluginCall call) {
        // Resolves the original request with fresh capabilities, so the web layer sees the
        // permission result.
        recover(); capabilities(call);
    }

    private void openNotificationSettings() {
        // API 26 and above open the app's notification settings; older versions open the app
        // details screen.
        Intent settings = Build.VERSION.SDK_INT >= 26
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(settings);
    }

    @PluginMethod public void openSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Only kind alarms on API 31 or higher opens the exact-alarm request screen; every
                // other case opens notification settings.
                if ("alarms".equals(call.getString("kind")) && Build.VERSION.SDK_INT >= 31) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getContext().getPackageName()));
                    getActivity().startActivity(intent);
                }
                else openNotificationSettings();
                call.resolve();
            } catch (Exception error) { call.reject("Abre Ajustes de Android y permite los recordatorios de Vende Estados."); }
        });
    }

    @PluginMethod
    public void mediaInfo(PluginCall call) {
        io(call, () -> {
            JSONObject record = store.require(call.getString("id")); File file = files.media(record);
            return new JSONObject().put("bytes", file.length()).put("mime", record.getString("mime"));
        });
    }

    @PluginMethod public void readMedia(PluginCall call) {
        io(call, () -> {
            JSONObject record = store.require(call.getString("id")); File file = files.media(record);
            // Uses the same 192 KiB chunks as readPreparedFile but returns no next offset, so the
            // caller advances by the decoded length.
            long offset = call.getData().getLong("offset");
            if (offset < 0 || offset >= file.length()) throw new IllegalArgumentException("Bloque inválido.");
            byte[] bytes = new byte[(int) Math.min(192 * 1024, file.length() - offset)];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.seek(offset); input.readFully(bytes);
            }
            return new JSONObject().put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
        });
    }

    @PluginMethod
    public void exportFile(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (exporting) { call.reject("Termina de guardar el archivo anterior."); return; }
            exporting = true;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(call.getString("mime", "application/octet-stream"))
                .putExtra(Intent.EXTRA_TITLE, call.getString("name", "vendeestado"));
            try { startActivityForResult(call, create, "exportResult"); }
            catch (Exception error) { exporting = false; call.reject("No se pudo abrir Guardar archivo."); }
        });
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        // The flag is cleared first, so a lost call or a cancellation still frees the next export.
        exporting = false; if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
            call.resolve(new JSObject().put("cancelled", true)); return;
        }
        Uri uri = result.getData().getData();
        // Mode wt truncates the chosen document before the prepared file is copied into it;
        // openOutputStream can return null, which is turned into an error.
        io(call, () -> {
            try (InputStream input = new FileInputStream(files.temporary(call.getString("token")));
                 OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("No se pudo guardar el archivo.");
                PreparedFiles.copy(input, output);
            }
            return new JSONObject().put("saved", true);
        });
    }

    @PluginMethod
    public void diagnostics(PluginCall call) {
        io(call, () -> {
            JSONArray records = store.all(), selected = new JSONArray();
            for (int index = 0; index < records.length(); index++) {
                // Only the listed keys are copied from each record; every other field is left out
                // of the report.
                JSONObject record = records.getJSONObject(index), safe = new JSONObject();
                for (String key : new String[] { "id", "status", "nextAt", "notifiedAt", "provider", "immediate", "error" })
                    if (record.has(key)) safe.put(key, record.get(key));
                selected.put(safe);
            }
            return new JSONObject().put("capabilities", WhatsAppCapabilities.all(getContext())
                    .put("social", SocialPublishProviders.capabilities(getContext())))
                .put("feedReceivers", SocialPublishProviders.feedDiagnostics(getContext()))
                .put("events", store.diagnostics()).put("queue", selected)
                .put("deviceTime", ScheduleRules.iso(System.currentTimeMillis()))
                .put("timezone", TimeZone.getDefault().getID()).put("appVersion", BuildConfig.VERSION_NAME)
                .put("realDeviceAcceptance", "PENDING");
        });
    }

    @PluginMethod
    public void openCatalogWeb(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                // Opens a fixed web page in whatever app handles it; if none starts, the call is
                // rejected.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://catalog-app.example/?view=catalog")));
                call.resolve();
            } catch (Exception error) { call.reject("Abre Vende Estados en tu navegador para gestionar el catálogo."); }
        });
    }
}
