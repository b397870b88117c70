/*
 * Exposes catalog-processing jobs to the web layer. Every plugin method runs on one shared
 * background thread and resolves with a JSON result, or rejects with a Spanish message. start
 * copies a prepared source into the job store and records the job. It then queues one page worker
 * per unfinished page as a unique chain and schedules expiry and warning work. pause,
 * updateCampaign and remove change the stored job and cancel or reschedule work under the names
 * "catalog:", "catalog-expiry:" and "catalog-warning:" plus the job id. The remaining methods read
 * back job state, render previews and stream image bytes in chunks.
 */
package com.seldaria.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "CatalogJobs")
public class CatalogJobsPlugin extends Plugin {
    /**
     * Single-threaded and static, so store reads and writes from all calls run one after another
     * and never interleave.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    interface Operation { JSONObject run() throws Exception; }
    /**
     * Only an IOException's own message reaches the caller. Any other exception, such as a JSON
     * error, is replaced by a generic "try again" text.
     */
    private void io(PluginCall call, Operation operation) {
        IO.execute(() -> {
            try { call.resolve(JSObject.fromJSONObject(operation.run())); } catch (Exception e) {
                call.reject(
                    "No se pudo guardar el progreso del catálogo. " + (e instanceof IOException ? e.getMessage() : "Inténtalo nuevamente.")
                );
            }
        });
    }

    private CampaignJobStore store() { return CampaignJobStore.get(getContext()); }
    /**
     * The resulting id is both the store's job id and the suffix of every unique work name used
     * below.
     */
    private String key(PluginCall call) throws Exception {
        return CampaignJobStore.key(call.getString("scope"), call.getString("catalogId"));
    }

    @PluginMethod public void start(PluginCall call) {
        io(call, () -> {
            String id = key(call);
            JSONObject job = store().job(id);
            // A record is built only the first time. A later start for the same id reuses the
            // stored job, and only useAI is taken from the new call.
            if (job == null) {
                File source = new PreparedFiles(getContext()).temporary(call.getString("token"));
                int pages = call.getInt("pageCount", 0);
                // Checked before any copy, so a missing pageCount (default 0) or anything above
                // 500 fails without writing a source file.
                if (pages < 1 || pages > 500) throw new IOException("El catálogo debe tener entre 1 y 500 páginas.");
                File destination = store().file(id, "source.bin");
                try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(destination)) {
                    // The sync forces the copied source onto disk before the job record that
                    // points to it is saved.
                    PreparedFiles.copy(input, output); output.getFD().sync();
                }
                JSONObject secrets = new CatalogCredentials(getContext()).read();
                job = new JSONObject().put("jobId", id).put("scope", call.getString("scope")).put("catalogId", call.getString("catalogId"))
                    .put("campaignId", call.getString("campaignId", "")).put("name", call.getString("name", "Catálogo"))
                    .put("pageCount", pages).put("sourceType", call.getString("sourceType", "pdf"))
                    .put("credentialHash", CatalogAIClient.SecretDigest.hash(secrets.optString("secret")))
                    .put("useAI", call.getBoolean("useAI", false)).put("wifiOnly", call.getBoolean("wifiOnly", false))
                    .put("revision", call.getInt("revision", 1)).put("expiresAt", call.getData().optLong("expiresAt", 0))
                    .put("status", "RUNNING").put("done", 0).put("catalog", call.getObject("catalog", new JSObject()))
                    .put("createdAt", System.currentTimeMillis()).put("completedPages", new JSONArray()).put("failedPages", new JSONArray());
                store().save(job);
            }
            // Once expired, a job cannot be restarted.
            if (job.optString("status").equals("EXPIRED")) throw new IOException("La campaña ya finalizó.");
            // If the job was already RUNNING, enqueue keeps any existing chain instead of
            // replacing it. New jobs are also saved as RUNNING, so this holds for them too.
            boolean hadWork = job.optString("status").equals("RUNNING");
            job.put("status", "RUNNING").put("useAI", call.getBoolean("useAI", false)).put("aiWarning", "");
            store().update(job); enqueue(job, hadWork); scheduleExpiry(job); return job;
        });
    }

    // Chains one worker per page that is not yet DONE under a single unique work name.
    private void enqueue(JSONObject job, boolean resume) throws Exception {
        String id = job.getString("jobId");
        List<OneTimeWorkRequest> requests = new ArrayList<>();
        // Pages are numbered from 1 through pageCount inclusive. A page with no record, or a
        // record in any other status, is queued again. For example, with pageCount 3 and only page
        // 2 DONE, the chain is 1 then 3.
        for (int page = 1; page <= job.getInt("pageCount"); page++) {
            JSONObject current = store().page(id, page);
            if (current != null && current.optString("status").equals("DONE")) continue;
            Constraints.Builder constraints = new Constraints.Builder().setRequiresStorageNotLow(true);
            if (job.optBoolean("wifiOnly")) constraints.setRequiredNetworkType(NetworkType.UNMETERED);
            // Each page retries with exponential backoff from 30 seconds. The tag lets all of a
            // job's page work be found together.
            requests.add(new OneTimeWorkRequest.Builder(CatalogPageWorker.class).setInputData(new Data.Builder().putString("job", id).putInt("page", page).build())
                .setConstraints(constraints.build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).addTag("catalog:" + id).build());
        }
        // If every page is DONE, nothing is queued and any existing chain is left alone.
        if (requests.isEmpty()) return;
        WorkContinuation continuation = WorkManager.getInstance(getContext()).beginUniqueWork(
            "catalog:" + id,
            resume ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.REPLACE,
            requests.get(0)
        );
        // then() links the requests, so pages run one at a time in ascending order.
        for (int index = 1; index < requests.size(); index++) continuation = continuation.then(requests.get(index));
        continuation.enqueue();
    }

    private void scheduleExpiry(JSONObject job) throws Exception {
        String id = job.getString("jobId");
        WorkManager manager = WorkManager.getInstance(getContext());
        // Both schedules are cancelled first, so a job whose expiresAt is now 0 keeps no old
        // timers.
        manager.cancelUniqueWork("catalog-expiry:" + id); manager.cancelUniqueWork("catalog-warning:" + id);
        long expiry = job.optLong("expiresAt", 0);
        if (expiry == 0) return;
        // Example: with expiry 10 days away, the warning runs in 7 days. With expiry 2 days away,
        // the warning delay clamps to 0 and it runs at once.
        for (String mode : new String[] { "expiry", "warning" }) {
            // The warning fires three days before the expiry.
            long delay = Math.max(0, expiry - System.currentTimeMillis() - (mode.equals("warning") ? 3 * 86_400_000L : 0));
            manager.enqueueUniqueWork("catalog-" + mode + ":" + id, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(CatalogPageWorker.class).setInitialDelay(delay, TimeUnit.MILLISECONDS).setInputData(new Data.Builder().putString("job", id).putString("mode", mode).putInt("revision", job.getInt("revision")).build()).build());
        }
    }

    @PluginMethod public void pause(PluginCall call) {
        io(call, () -> {
            String id = key(call); JSONObject job = store().job(id);
            // Page records are kept, so a later start resumes with only the unfinished pages. An expired
            // job stays expired.
            if (job != null && !job.optString("status").equals("EXPIRED")) { job.put("status", "PAUSED"); store().update(job); WorkManager.getInstance(getContext()).cancelUniqueWork("catalog:" + id); }
            return new JSONObject();
        });
    }

    @PluginMethod public void updateCampaign(PluginCall call) {
        io(call, () -> {
            JSONObject job = store().job(key(call));
            // A missing expiresAt becomes 0, which makes scheduleExpiry cancel both timers and
            // schedule none.
            if (job != null && !job.optString("status").equals("EXPIRED")) { job.put("expiresAt", call.getData().optLong("expiresAt", 0)).put("revision", call.getInt("revision", 1)); store().update(job); scheduleExpiry(job); }
            return new JSONObject();
        });
    }

    @PluginMethod public void remove(PluginCall call) {
        io(call, () -> {
            // All three unique work names for the job are cancelled after the store's expire call.
            String id = key(call); store().expire(id); WorkManager manager = WorkManager.getInstance(getContext());
            manager.cancelUniqueWork("catalog:" + id); manager.cancelUniqueWork("catalog-expiry:" + id); manager.cancelUniqueWork("catalog-warning:" + id);
            return new JSONObject();
        });
    }

    @PluginMethod public void removeSchedules(PluginCall call) {
        io(call, () -> {
            String campaign = call.getString("campaignId", "");
            // Schedule entries match if their campaignId equals a non-empty campaign argument, or
            // if their productId is in this list.
            JSONArray products = call.getArray("productIds", new JSArray()); Set<String> productIds = new HashSet<>();
            for (int index = 0; index < products.length(); index += 1) productIds.add(products.getString(index));
            ScheduleStore store = ScheduleStore.get(getContext());
            // Holding the store's lock keeps the scan and the row deletions together against other
            // code that synchronizes on the same store.
            synchronized (store) {
                JSONArray all = store.all();
                for (int index = 0; index < all.length(); index += 1) {
                    JSONObject job = all.getJSONObject(index);
                    if ((!campaign.isEmpty() && campaign.equals(job.optString("campaignId"))) || productIds.contains(job.optString("productId"))) {
                        new ScheduleEngine(getContext()).cancel(job);
                        // Deleting the media file is best effort; a failure there does not stop
                        // the row from being removed.
                        try { new PreparedFiles(getContext()).media(job).delete(); } catch (Exception ignored) {}
                        store.getWritableDatabase().delete("jobs", "id=?", new String[] { job.getString("id") });
                    }
                }
            }
            return new JSONObject();
        });
    }

    /**
     * openCatalog comes from the activity's current intent. When that extra is absent, org.json
     * drops the key instead of storing null.
     */
    @PluginMethod public void list(PluginCall call) { io(call, () -> new JSONObject().put("jobs", store().jobs(call.getString("scope"))).put("openCatalog", getActivity().getIntent().getStringExtra("campaignCatalog"))); }

    @PluginMethod public void page(PluginCall call) {
        io(call, () -> {
            JSONObject page = store().page(key(call), call.getInt("page", 1));
            // An unknown page gives an empty object instead of a rejection.
            return page == null ? new JSONObject() : page;
        });
    }

    @PluginMethod public void renderPage(PluginCall call) {
        io(call, () -> {
            String id = key(call); JSONObject job = store().job(id); if (job == null) throw new IOException("Catálogo no disponible");
            int page = call.getInt("page", 1); Bitmap bitmap = CatalogPageWorker.renderSource(store(), job, page); String name = "view-" + page + ".jpg";
            // The bitmap is recycled even when writing the JPEG fails.
            try { CatalogPageWorker.writeImage(bitmap, store().file(id, name)); } finally { bitmap.recycle(); }
            return new JSONObject().put("previewFile", name);
        });
    }

    // Returns the image in chunks of at most 192 KiB, starting at the given offset.
    @PluginMethod public void readImage(PluginCall call) {
        io(call, () -> {
            String id = key(call); JSONObject job = store().job(id); if (job == null || job.optString("status").equals("EXPIRED")) throw new IOException("Campaña finalizada");
            // Only names ending in ".jpg" are served, and each is resolved inside this job's store
            // directory.
            String name = call.getString("name", ""); if (!name.endsWith(".jpg")) throw new IOException("Imagen inválida"); File file = store().file(id, name);
            // An offset equal to the file length is allowed and returns an empty chunk. That is
            // how a caller sees next equal to bytes.
            long offset = call.getInt("offset", 0); if (offset < 0 || offset > file.length()) throw new IOException("Lectura inválida");
            // Example: a 500,000-byte file is read at offsets 0, 196,608 and 393,216, returning
            // 196,608, 196,608 and 106,784 bytes, and the last next is 500,000.
            int length = (int) Math.min(192L * 1024L, file.length() - offset); byte[] data = new byte[length];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) { input.seek(offset); input.readFully(data); }
            return new JSONObject().put("base64", Base64.encodeToString(data, Base64.NO_WRAP)).put("next", offset + length).put("bytes", file.length());
        });
    }

    @Override protected void handleOnNewIntent(Intent intent) {
        if (intent.hasExtra("campaignCatalog")) {
            // Replacing the activity intent lets a later list call report this catalog as
            // openCatalog.
            getActivity().setIntent(intent);
            // The final true keeps the event for listeners that register after it fires.
            notifyListeners("openCatalog", new JSObject().put("catalogId", intent.getStringExtra("campaignCatalog")), true);
        }
    }
}
