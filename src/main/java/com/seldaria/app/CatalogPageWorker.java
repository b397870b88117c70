/*
 * Processes one page of a catalog job in the background, or runs a scheduled expiry or warning
 * check for the job, depending on the input data. A page run promotes the worker to the foreground
 * and renders the page to a bitmap, from a PDF page or from an image with its EXIF orientation
 * applied. It then runs ML Kit text recognition and saves a JPEG preview. Products come either
 * from CatalogAIClient or from the local heuristics in localProducts, and each product's image
 * region is cropped to a file before the page is checkpointed. All job state lives in
 * CampaignJobStore, and read-modify-write steps are done under synchronized(store) on a freshly
 * read job, because another page worker may have changed it in the meantime. finishProgress
 * recounts every page checkpoint and marks the job DONE once each page has a result.
 */
package com.seldaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogPageWorker extends Worker {
  public CatalogPageWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
    super(context, parameters);
  }

  @NonNull
  @Override
  public Result doWork() {
    String jobId = getInputData().getString("job");
    String mode = getInputData().getString("mode");
    // Without a "page" value the worker processes page 1.
    int pageNumber = getInputData().getInt("page", 1);
    CampaignJobStore store = CampaignJobStore.get(getApplicationContext());
    Bitmap bitmap = null;
    TextRecognizer recognizer = null;
    try {
      Log.i("CatalogCampaign", "work " + jobId + " page=" + pageNumber + " mode=" + mode + " attempt=" + getRunAttemptCount());
      JSONObject job = store.job(jobId);
      if (job == null || job.optString("status").equals("EXPIRED")) return Result.success();
      // Paused jobs only run the scheduled expiry/warning modes
      if (mode == null && job.optString("status").equals("PAUSED")) return Result.success();
      if ("expiry".equals(mode) || "warning".equals(mode)) {
        // A scheduled check only acts if its revision matches the job's current revision, so stale
        // requests from an older revision are dropped. A request without a revision reads as -1.
        if (job.optInt("revision") != getInputData().getInt("revision", -1)) return Result.success();
        long at = job.optLong("expiresAt", 0);
        // An expiresAt of 0, or a missing one, means the job has no deadline, so there is nothing
        // to check.
        if (at == 0) return Result.success();
        if ("expiry".equals(mode)) {
          // A run before the deadline retries, so expiry waits for WorkManager's backoff instead
          // of firing early.
          if (System.currentTimeMillis() < at) return Result.retry();
          store.expire(jobId);
          notify(getApplicationContext(), job, "Campaña finalizada. Sus publicaciones se retirarán al abrir la app.");
          return Result.success();
        }
        notify(getApplicationContext(), job, "Tu campaña vence pronto. Puedes extenderla.");
        return Result.success();
      }
      // Page runs also enforce the deadline, so a page is never processed after the job has
      // expired.
      if (job.optLong("expiresAt", 0) > 0 && System.currentTimeMillis() >= job.optLong("expiresAt")) {
        store.expire(jobId);
        return Result.success();
      }
      JSONObject existing = store.page(jobId, pageNumber);
      // A page already checkpointed as DONE is skipped, which makes duplicate or repeated runs
      // harmless.
      if (existing != null && existing.optString("status").equals("DONE")) return Result.success();
      Notification notification = notification(getApplicationContext(), job, "Procesando página " + pageNumber + " de " + job.getInt("pageCount"), true);
      // Every page of a job uses jobId.hashCode() as the notification id, so the progress
      // notification is replaced rather than stacked. On API 29 and above the data-sync service
      // type is passed.
      ForegroundInfo foreground = Build.VERSION.SDK_INT >= 29
        ? new ForegroundInfo(jobId.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        : new ForegroundInfo(jobId.hashCode(), notification);
      // get() blocks until foreground promotion finishes, and any failure goes to the catch block
      // before heavy work starts.
      setForegroundAsync(foreground).get();
      setPhase(store, jobId, pageNumber, "render");
      bitmap = renderSource(store, job, pageNumber);
      if (bitmap == null) throw new IOException("No se pudo abrir la página");
      // Checking stop between the expensive steps lets a cancelled run give up early and retry
      // later.
      if (isStopped()) return Result.retry();
      setPhase(store, jobId, pageNumber, "ocr");
      recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
      // Rotation 0 is correct here because renderSource already applied the EXIF orientation. The
      // wait is capped at 60 seconds, and a timeout throws into the catch block.
      Text text = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)), 60, TimeUnit.SECONDS);
      JSONArray blocks = new JSONArray();
      // Each recognised line becomes one block with its box normalised to the bitmap size. For
      // example, left 400 on a 1600-wide bitmap gives x 0.25. Lines without a bounding box are
      // dropped.
      for (Text.TextBlock block : text.getTextBlocks()) {
        for (Text.Line line : block.getLines()) {
          Rect r = line.getBoundingBox();
          if (r == null) continue;
          blocks.put(new JSONObject().put("text", line.getText()).put("x", r.left / (double) bitmap.getWidth()).put("y", r.top / (double) bitmap.getHeight()).put("width", r.width() / (double) bitmap.getWidth()).put("height", r.height() / (double) bitmap.getHeight()).put("source", "ocr"));
        }
      }
      File pagePreview = store.file(jobId, "page-" + pageNumber + ".jpg");
      // The preview is written before extraction because the AI path reads its JPEG bytes back
      // from this file.
      writeImage(bitmap, pagePreview);
      JSONObject aiResult;
      if (!job.optBoolean("useAI")) {
        aiResult = new JSONObject().put("products", localProducts(blocks));
      } else {
        byte[] image;
        try (FileInputStream input = new FileInputStream(pagePreview); ByteArrayOutputStream memory = new ByteArrayOutputStream()) {
          PreparedFiles.copy(input, memory);
          image = memory.toByteArray();
        }
        setPhase(store, jobId, pageNumber, "ai");
        try {
          // The request carries the preview as unwrapped Base64, the OCR blocks and the catalog
          // id. The credential hash is passed separately.
          aiResult = CatalogAIClient.call(getApplicationContext(), "page", new JSONObject().put("image", Base64.encodeToString(image, Base64.NO_WRAP)).put("blocks", blocks).put("catalogId", job.getString("catalogId")), job.getString("credentialHash"));
        } catch (Exception ignored) {
          // A stopped worker retries instead of falling back, so the job's AI setting stays
          // unchanged.
          if (isStopped()) return Result.retry();
          // Fall back to the local OCR heuristics and turn off AI for the rest of the job
          aiResult = new JSONObject().put("products", localProducts(blocks)).put("warnings", new JSONArray().put("Gemini no respondió. Se continúa con lectura local para revisar."));
          // AI is switched off on a freshly read job so later pages skip the call, and fields
          // changed since `job` was read are not overwritten.
          synchronized (store) {
            JSONObject latest = store.job(jobId);
            if (latest != null && !latest.optString("status").equals("EXPIRED")) {
              latest.put("useAI", false).put("aiWarning", "Gemini no respondió. Se continúa con lectura local para revisar.");
              store.update(latest);
            }
          }
        }
      }
      JSONArray products = aiResult.getJSONArray("products");
      // Regions are clamped so each crop is at least 1×1 pixel and stays inside the bitmap. For
      // example, x 0.9 and width 0.3 on a 1000-wide page give x 900 and width min(100, 300) = 100.
      // A product with no region gets the whole page.
      for (int i = 0; i < products.length(); i++) {
        JSONObject p = products.getJSONObject(i);
        JSONObject region = p.optJSONObject("imageRegion");
        if (region == null) region = new JSONObject().put("x", 0).put("y", 0).put("width", 1).put("height", 1);
        double rx = Math.max(0, Math.min(.999, region.optDouble("x", 0)));
        double ry = Math.max(0, Math.min(.999, region.optDouble("y", 0)));
        int x = (int) (bitmap.getWidth() * rx);
        int y = (int) (bitmap.getHeight() * ry);
        int width = Math.max(1, Math.min(bitmap.getWidth() - x, (int) (bitmap.getWidth() * region.optDouble("width", 1))));
        int height = Math.max(1, Math.min(bitmap.getHeight() - y, (int) (bitmap.getHeight() * region.optDouble("height", 1))));
        Bitmap crop = Bitmap.createBitmap(bitmap, x, y, width, height);
        String name = "crop-" + pageNumber + "-" + i + ".jpg";
        try {
          writeImage(crop, store.file(jobId, name));
        } finally {
          // createBitmap may return the page bitmap itself for a full-page crop, and that bitmap
          // is still needed for later crops and is recycled in finally.
          if (crop != bitmap) crop.recycle();
        }
        // The region written back includes the default full-page region, so every product stores
        // the region and file it was cropped with.
        p.put("imageRegion", region).put("imageFile", name);
      }
      if (isStopped()) return Result.retry();
      // The checkpoint and the progress recount share one lock, so concurrent page workers cannot
      // interleave their counts.
      synchronized (store) {
        JSONObject latest = store.job(jobId);
        if (latest == null || latest.optString("status").equals("EXPIRED")) {
          store.expire(jobId);
          return Result.success();
        }
        // optJSONArray yields null when there are no warnings, and putting null leaves the
        // "warnings" key out.
        store.checkpoint(jobId, pageNumber, new JSONObject().put("pageNumber", pageNumber).put("status", "DONE").put("products", products).put("blocks", blocks).put("previewFile", pagePreview.getName()).put("warnings", aiResult.optJSONArray("warnings")));
        finishProgress(store, latest);
      }
      return Result.success();
    } catch (Exception error) {
      Log.w("CatalogCampaign", "page=" + pageNumber + " attempt=" + getRunAttemptCount() + " error=" + error.getClass().getSimpleName());
      // A stopped worker always retries, however many attempts it has made.
      if (isStopped()) return Result.retry();
      try {
        JSONObject job = store.job(jobId);
        if (job == null || job.optString("status").equals("EXPIRED")) return Result.success();
        // getRunAttemptCount is 0 on the first run, so the page is stored as ERROR on the third
        // failed run and the two earlier failures retry.
        if (getRunAttemptCount() >= 2) {
          store.checkpoint(jobId, pageNumber, new JSONObject().put("pageNumber", pageNumber).put("status", "ERROR").put("error", "No se pudo procesar esta página. Reintenta."));
          // Recounting after an ERROR checkpoint lets the job still reach DONE with some failed
          // pages.
          finishProgress(store, job);
          return Result.success();
        }
      } catch (Exception ignored) {
        // If the job cannot even be read, the work ends as success so it stops retrying.
        return Result.success();
      }
      return Result.retry();
    } finally {
      // Runs on every path, so the recognizer and the page bitmap are released whether the page
      // succeeded, failed or was skipped.
      if (recognizer != null) recognizer.close();
      if (bitmap != null) bitmap.recycle();
      try {
        JSONObject latest = store.job(jobId);
        if (latest != null && latest.optString("status").equals("EXPIRED")) store.expire(jobId);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Throws for a page outside 1..pageCount or for an expired job. PDF pages are 0-based, so page 1
   * opens index 0. A non-PDF source is decoded as a single image.
   */
  static Bitmap renderSource(CampaignJobStore store, JSONObject job, int page) throws Exception {
    if (page < 1 || page > job.getInt("pageCount") || job.optString("status").equals("EXPIRED")) throw new IOException("Página no disponible");
    File file = store.file(job.getString("jobId"), "source.bin");
    if (job.optString("sourceType").equals("pdf")) {
      try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
           PdfRenderer renderer = new PdfRenderer(descriptor);
           PdfRenderer.Page pdfPage = renderer.openPage(page - 1)) {
        // Render the longest side at 1600 px
        float scale = 1600f / Math.max(pdfPage.getWidth(), pdfPage.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(pdfPage.getWidth() * scale)), Math.max(1, Math.round(pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap starts transparent, so it is filled white first and unpainted page
        // areas end up white.
        bitmap.eraseColor(android.graphics.Color.WHITE);
        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmap;
      }
    }
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    int sample = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2000) sample *= 2;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sample;
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
    if (bitmap != null) {
      try {
        // If the EXIF data cannot be read, the IOException is ignored and the decoded bitmap is
        // used as it is.
        int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90:
            matrix.setRotate(90);
            break;
          case ExifInterface.ORIENTATION_ROTATE_180:
            matrix.setRotate(180);
            break;
          case ExifInterface.ORIENTATION_ROTATE_270:
            matrix.setRotate(-90);
            break;
          case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            matrix.setScale(-1, 1);
            break;
          case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            matrix.setScale(1, -1);
            break;
          // Transpose and transverse combine a quarter turn with a horizontal mirror.
          case ExifInterface.ORIENTATION_TRANSPOSE:
            matrix.setRotate(90);
            matrix.postScale(-1, 1);
            break;
          case ExifInterface.ORIENTATION_TRANSVERSE:
            matrix.setRotate(-90);
            matrix.postScale(-1, 1);
            break;
        }
        if (!matrix.isIdentity()) {
          Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
          // The original is recycled only when createBitmap returned a new object.
          if (oriented != bitmap) bitmap.recycle();
          bitmap = oriented;
        }
      } catch (IOException ignored) {
      }
    }
    if (bitmap == null) throw new IOException("No se pudo abrir la página");
    return bitmap;
  }

  /**
   * Recounts from all page checkpoints instead of incrementing, so retries cannot double-count.
   * Pages with no checkpoint are not counted, and any status other than DONE counts as an error.
   * For example, with 5 pages, 3 DONE and 2 ERROR, the job becomes DONE and the message reports 2
   * pages to retry. The lock is reentrant when called from the locked block in doWork.
   */
  private void finishProgress(CampaignJobStore store, JSONObject job) throws Exception {
    synchronized (store) {
      JSONObject latest = store.job(job.getString("jobId"));
      if (latest == null || latest.optString("status").equals("EXPIRED")) return;
      int done = 0;
      int errors = 0;
      int products = 0;
      JSONArray completed = new JSONArray();
      JSONArray failed = new JSONArray();
      for (int i = 1; i <= latest.getInt("pageCount"); i++) {
        JSONObject page = store.page(latest.getString("jobId"), i);
        if (page == null) continue;
        if (page.optString("status").equals("DONE")) {
          done++;
          completed.put(i);
          products += page.getJSONArray("products").length();
        } else {
          errors++;
          failed.put(i);
        }
      }
      latest.put("done", done).put("errors", errors).put("productCount", products).put("completedPages", completed).put("failedPages", failed).put("phase", "");
      if (done + errors == latest.getInt("pageCount")) {
        latest.put("status", "DONE");
        notify(getApplicationContext(), latest, products + " productos disponibles" + (errors > 0 ? ". " + errors + " páginas para reintentar." : "."));
      }
      store.update(latest);
    }
  }

  /**
   * Paused, expired or missing jobs are left untouched, so a phase update never overwrites those
   * states.
   */
  private void setPhase(CampaignJobStore store, String jobId, int page, String phase) throws Exception {
    synchronized (store) {
      JSONObject job = store.job(jobId);
      if (job == null || job.optString("status").equals("EXPIRED") || job.optString("status").equals("PAUSED")) return;
      job.put("activePage", page).put("phase", phase);
      store.update(job);
    }
  }

  /**
   * The JPEG is written at quality 90 and synced to disk before the rename.
   */
  static void writeImage(Bitmap bitmap, File destination) throws Exception {
    // Write to a temporary file first so a partial image never replaces the destination
    File temporary = new File(destination.getPath() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new IOException("Recorte inválido");
      output.getFD().sync();
    }
    if (!temporary.renameTo(destination)) throw new IOException("No se guardó la imagen");
  }

  /**
   * Groups OCR blocks into rough products around anchors. Anchors are lines holding a labelled
   * code (ref, código, sku) or a parenthesised 4–10 digit number, plus price lines lying at least
   * 0.12 from every earlier anchor. Every result has a fixed low confidence and marks name, price
   * and image as pending review.
   */
  static JSONArray localProducts(JSONArray blocks) throws Exception {
    JSONArray products = new JSONArray();
    List<JSONObject> anchors = new ArrayList<>();
    Pattern code = Pattern.compile("(?i)(?:ref(?:erencia)?|c[oó]d(?:igo)?|sku)\\s*[:.#-]?\\s*([A-Z0-9][A-Z0-9._/-]{2,24})|\\((\\d{4,10})\\)");
    for (int i = 0; i < blocks.length(); i++) {
      JSONObject block = blocks.getJSONObject(i);
      if (code.matcher(block.getString("text")).find()) anchors.add(block);
    }
    for (int i = 0; i < blocks.length(); i++) {
      JSONObject block = blocks.getJSONObject(i);
      if (CatalogPriceParser.parse(block.getString("text")).price == null && CatalogPriceParser.parse(block.getString("text")).previousPrice == null) continue;
      boolean near = false;
      for (JSONObject anchor : anchors) if (distance(anchor, block) < .12) near = true;
      if (!near) anchors.add(block);
    }
    for (JSONObject anchor : anchors) {
      // Each block belongs to its nearest anchor, within a maximum distance
      List<JSONObject> group = new ArrayList<>();
      for (int i = 0; i < blocks.length(); i++) {
        JSONObject block = blocks.getJSONObject(i);
        // Comparisons are strict, so a block exactly as close to two anchors joins both groups. An
        // anchor always joins its own group because its distance to itself is 0.
        double best = distance(anchor, block);
        JSONObject owner = anchor;
        for (JSONObject other : anchors) {
          double candidate = distance(other, block);
          if (candidate < best) {
            best = candidate;
            owner = other;
          }
        }
        // A block farther than 0.45 from every anchor belongs to no product.
        if (owner == anchor && best < .45) group.add(block);
      }
      StringBuilder description = new StringBuilder();
      String name = null;
      String reference = null;
      double x = 1;
      double y = 1;
      double right = 0;
      double bottom = 0;
      for (JSONObject block : group) {
        String text = block.getString("text");
        description.append(text).append(" ");
        Matcher matcher = code.matcher(text);
        // The last matching line in the group wins. Group 1 holds a labelled code, and otherwise
        // group 2 holds the parenthesised digits.
        if (matcher.find()) reference = matcher.group(matcher.group(1) == null ? 2 : 1);
        // The first acceptable line becomes the name. It is replaced only while the current name
        // lacks a product word and the new line has one. Lines with codes, money or catalog words
        // are excluded.
        if ((name == null || !name.matches("(?i).*(jab[oó]n|crema|perfume|aceite|b[aá]lsamo|shampoo|champ[uú]|loc[ií][oó]n|desodorante).*") && text.matches("(?i).*(jab[oó]n|crema|perfume|aceite|b[aá]lsamo|shampoo|champ[uú]|loc[ií][oó]n|desodorante).*"))
            && text.length() > 3 && text.length() < 100 && !code.matcher(text).find() && !CatalogPriceParser.MONEY.matcher(text).find() && !text.matches("(?i).*(página|catalogo|www\\.|antes|ahora|oferta).*")) {
          name = text;
        }
        x = Math.min(x, block.getDouble("x"));
        y = Math.min(y, block.getDouble("y"));
        right = Math.max(right, block.getDouble("x") + block.getDouble("width"));
        bottom = Math.max(bottom, block.getDouble("y") + block.getDouble("height"));
      }
      // The group's box is widened by 0.04 on the left and 0.16 above, and made at least 0.25 wide
      // and 0.20 tall. For example, a box of x 0.30–0.50 and y 0.60–0.70 gives rx 0.26, ry 0.44,
      // rw 0.28 and rh 0.29.
      double rx = Math.max(0, x - .04);
      double ry = Math.max(0, y - .16);
      double rw = Math.min(1, Math.max(right + .04, rx + .25)) - rx;
      double rh = Math.min(1, Math.max(bottom + .03, ry + .20)) - ry;
      String joined = description.toString().toLowerCase(Locale.ROOT);
      // The first matching keyword set, in this order, picks the category, and the category is
      // empty when none match.
      String category = joined.matches(".*(perfume|fragancia|colonia).*") ? "Perfumería" : joined.matches(".*(shampoo|champú|cabello|acondicionador).*") ? "Cabello" : joined.matches(".*(labial|maquillaje|rubor).*") ? "Maquillaje" : joined.matches(".*(zapato|bota|sandalia).*") ? "Calzado" : "";
      CatalogPriceParser.Prices prices = CatalogPriceParser.parse(description.toString());
      products.put(new JSONObject()
        .put("name", name == null ? JSONObject.NULL : name)
        .put("reference", reference == null ? JSONObject.NULL : reference)
        .put("price", prices.price == null ? JSONObject.NULL : prices.price)
        .put("previousPrice", prices.previousPrice == null ? JSONObject.NULL : prices.previousPrice)
        .put("category", category)
        .put("description", description.toString().trim())
        .put("imageRegion", new JSONObject().put("x", rx).put("y", ry).put("width", Math.max(0.01, rw)).put("height", Math.max(0.01, rh)))
        .put("confidence", 0.45)
        .put("confidenceLevel", "low")
        .put("pendingFields", new JSONArray().put("name").put("price").put("image"))
        .put("analyzerId", "native-local-review")
      );
    }
    return products;
  }

  // Horizontal offsets weigh more than vertical ones
  private static double distance(JSONObject one, JSONObject two) {
    // Compares the top-left corners of two blocks. For example, dx 0.1 scores 0.13, which exceeds
    // the 0.12 anchor threshold, while dy 0.1 scores only 0.1.
    return Math.hypot((one.optDouble("x") - two.optDouble("x")) * 1.3, one.optDouble("y") - two.optDouble("y"));
  }

  static void notify(Context context, JSONObject job, String text) throws Exception {
    try {
      // XOR with 0x40000000 keeps status messages apart from the progress notification's id. A
      // SecurityException from posting is ignored so the caller continues.
      context.getSystemService(NotificationManager.class).notify(job.getString("jobId").hashCode() ^ 0x40000000, notification(context, job, text, false));
    } catch (SecurityException ignored) {}
  }

  static Notification notification(Context context, JSONObject job, String text, boolean progress) throws Exception {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // The channel is created on each call on API 26 and above, and creating an existing channel
    // again does not add a new one.
    if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("catalog-campaigns", "Catálogos y campañas", NotificationManager.IMPORTANCE_LOW));
    // The per-job action keeps the PendingIntents of different jobs from being treated as the same
    // intent.
    Intent intent = new Intent(context, MainActivity.class).putExtra("campaignCatalog", job.getString("catalogId")).setAction("catalog:" + job.getString("jobId"));
    PendingIntent pending = PendingIntent.getActivity(context, job.getString("jobId").hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "catalog-campaigns")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(job.optString("name", "Catálogo"))
      .setContentText(text)
      .setContentIntent(pending)
      .setOnlyAlertOnce(true)
      .setOngoing(progress)
      .setAutoCancel(!progress);
    // Progress shows the done page count out of pageCount, and a progress notification stays
    // ongoing and is not cancelled when tapped.
    if (progress) builder.setProgress(job.optInt("pageCount", 1), job.optInt("done", 0), false);
    return builder.build();
  }
}
