/*
 * Drives the CatalogJobs plugin, which turns a prepared PDF or photo into a catalog job analysed
 * page by page in WorkManager work, and the campaign rules tied to that job. Each test prepares a
 * source file, calls start with a scope and catalog id, and then polls list through await until
 * the job reaches a status. It reads each page's products back with product, and checks progress
 * and results by notification text through notified. Jobs are keyed by CampaignJobStore.key(scope,
 * catalogId), the same key the tests use for the unique work name and the campaign folder.
 */
package com.seldaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    /**
     * Each array holds the printed lines of one catalog page. CREAM carries both an earlier price
     * and a current price, so the parser has to keep 50.000 as previousPrice and 39.900 as price.
     */
    private static final String[] CREAM = { "Crema hidratante", "Ref: AB-123", "Antes $50.000 Ahora $39.900" };
    private static final String[] PERFUME = { "Perfume floral", "Ref: CD-456", "Ahora $25.000" };
    private final Context context = RuntimeEnvironment.getApplication();
    private final WebPage page = WebPage.open();

    /**
     * Writes one LETTER page for each array, each line in 22-point Helvetica starting at (60, 700)
     * and moving 32 points down per line, and returns the saved document bytes. Standard 14 fonts
     * encode only WinAnsi characters, so showText throws on a line holding anything outside that
     * set.
     */
    static byte[] pdf(String[]... pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] lines : pages) {
                PDPage sheet = new PDPage(PDRectangle.LETTER);
                document.addPage(sheet);
                try (PDPageContentStream text = new PDPageContentStream(document, sheet)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 22);
                    text.newLineAtOffset(60, 700);
                    for (String line : lines) { text.showText(line); text.newLineAtOffset(0, -32); }
                    text.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Always sets scope "tienda" and the given catalogId first; the trailing pairs are added after
     * them and overwrite either key if repeated.
     */
    private static JSONObject options(String catalogId, Object... pairs) throws Exception {
        JSONObject out = new JSONObject().put("scope", "tienda").put("catalogId", catalogId);
        for (int index = 0; index < pairs.length; index += 2) out.put((String) pairs[index], pairs[index + 1]);
        return out;
    }

    /** Waits, letting the app's work run, until list shows the catalog in that status. */
    private JSONObject await(String catalogId, String status) throws Exception {
        JSONObject job = null;
        // Polls every 100 ms for up to 120,000 ms. The last job seen is kept, so a timeout reports
        // its final state instead of null.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            JSONArray jobs = page.data("CatalogJobs", "list", new JSONObject().put("scope", "tienda")).getJSONArray("jobs");
            // If two entries share the catalog id, the later one in the list wins.
            for (int index = 0; index < jobs.length(); index++) if (jobs.getJSONObject(index).getString("catalogId").equals(catalogId)) job = jobs.getJSONObject(index);
            if (job != null && job.getString("status").equals(status)) return job;
        }
        throw new AssertionError("Catalog " + catalogId + " is not " + status + ": " + job);
    }

    /**
     * Matches the EXTRA_TEXT ("android.text") of each posted notification. String.valueOf turns a
     * missing text into "null", so that case never equals a real message.
     */
    private boolean notified(String text) {
        return page.notifications().stream().anyMatch(posted -> text.equals(String.valueOf(posted.getNotification().extras.getCharSequence("android.text"))));
    }

    /**
     * Returns the first product on the given page; page numbers start at 1 in these tests.
     */
    private JSONObject product(String catalogId, int number) throws Exception {
        return page.data("CatalogJobs", "page", options(catalogId, "page", number)).getJSONArray("products").getJSONObject(0);
    }

    @Test public void analysesAPdfPageByPageAndReopensFromItsNotification() throws Exception {
        // Two pages: CREAM on page 1 and PERFUME on page 2.
        String token = page.prepare(pdf(CREAM, PERFUME), "application/pdf", 64 * 1024);
        // The listener is registered before the notification tap it is meant to receive.
        String opened = page.post("CatalogJobs", "addListener", new JSONObject().put("eventName", "openCatalog"));
        // start replies RUNNING at once while the pages are analysed in the background.
        assertEquals("RUNNING", page.data("CatalogJobs", "start", options("catalogo-mayo", "token", token, "pageCount", 2, "sourceType", "pdf", "name", "Mayo")).getString("status"));
        // While a page is analysed, its worker runs in the foreground under a progress notification.
        for (long end = System.currentTimeMillis() + 60_000; !notified("Procesando página 1 de 2"); Thread.sleep(50))
            assertTrue("No progress notification", System.currentTimeMillis() < end);
        // done counts analysed pages, so 2 means both pages finished.
        assertEquals(2, await("catalogo-mayo", "DONE").getInt("done"));
        JSONObject cream = product("catalogo-mayo", 1);
        assertEquals("Crema hidratante", cream.getString("name"));
        assertEquals("AB-123", cream.getString("reference"));
        // "$39.900" uses a dot as thousands separator, giving 39900; "Antes $50.000" supplies
        // previousPrice 50000.
        assertEquals(39900, cream.getLong("price"));
        assertEquals(50000, cream.getLong("previousPrice"));
        // A percentage and a size beside a price are not read as prices.
        assertEquals(Long.valueOf(25000), CatalogPriceParser.parse("Oferta 20% Ahora $25.000 100 ml").price);
        assertEquals("crop-1-0.jpg", cream.getString("imageFile"));
        assertEquals("CD-456", product("catalogo-mayo", 2).getString("reference"));
        assertTrue(notified("2 productos disponibles."));
        // The last posted notification is the finished one, kept here for the tap at the end of
        // the test.
        StatusBarNotification done = page.notifications().get(page.notifications().size() - 1);
        // renderPage returns the name of the rendered preview for page 1, which readImage then
        // reads.
        assertEquals("view-1.jpg", page.data("CatalogJobs", "renderPage", options("catalogo-mayo", "page", 1)).getString("previewFile"));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // bytes starts at 1 so the loop runs at least once. Each reply gives the next offset and
        // the total size, and reading stops once next reaches the total.
        for (long offset = 0, bytes = 1; offset < bytes; ) {
            JSONObject chunk = page.data("CatalogJobs", "readImage", options("catalogo-mayo", "name", "view-1.jpg", "offset", offset));
            byte[] data = Base64.decode(chunk.getString("base64"), Base64.DEFAULT);
            // No chunk may exceed 192 × 1024 = 196,608 bytes.
            assertTrue(data.length <= 192 * 1024);
            image.write(data);
            offset = chunk.getLong("next");
            bytes = chunk.getLong("bytes");
        }
        // The joined chunks must decode as one bitmap of the expected preview width.
        assertEquals(1236, android.graphics.BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size()).getWidth());
        // readImage refuses a name that is not one of the job's images.
        assertEquals("No se pudo guardar el progreso del catálogo. Imagen inválida", page.error("CatalogJobs", "readImage", options("catalogo-mayo", "name", "source.bin")));
        // pageCount must lie in 1 to 500, so 501 is refused before any work starts.
        assertEquals("No se pudo guardar el progreso del catálogo. El catálogo debe tener entre 1 y 500 páginas.",
            page.error("CatalogJobs", "start", options("catalogo-junio", "token", token, "pageCount", 501)));
        // The finished notification brings the app back on this catalog.
        page.tap(done, -1);
        assertEquals("catalogo-mayo", page.reply(opened).getJSONObject("data").getString("catalogId"));
        // list also reports which catalog the app should open after the tap.
        assertEquals("catalogo-mayo", page.data("CatalogJobs", "list", new JSONObject().put("scope", "tienda")).getString("openCatalog"));
    }

    @Test public void aPhotoCatalogGoesToTheAIAndFallsBackToLocalRules() throws Exception {
        // The account is connected first, because the AI analysis goes through the catalog server.
        page.connect();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 1000×500 photo of the CREAM lines, saved as JPEG at quality 95.
        RecognitionTest.printed(1000, 500, CREAM).compress(Bitmap.CompressFormat.JPEG, 95, photo);
        String token = page.prepare(photo.toByteArray(), "image/jpeg", 64 * 1024);
        page.data("CatalogJobs", "start", options("catalogo-foto", "token", token, "pageCount", 1, "sourceType", "image", "useAI", true));
        await("catalogo-foto", "DONE");
        JSONObject read = product("catalogo-foto", 1);
        // analyzerId records which reader produced the products; this page was read through the
        // server.
        assertEquals("catalog-ai-stand-in", read.getString("analyzerId"));
        assertEquals(39900, read.getLong("price"));
        // After the server ends the session, the AI call fails and the page is read by local rules.
        page.data("VendeCatalog", "workspace", new JSONObject().put("path", "/logout").put("method", "POST"));
        page.data("CatalogJobs", "start", options("catalogo-foto-2", "token", token, "pageCount", 1, "sourceType", "image", "useAI", true));
        JSONObject job = await("catalogo-foto-2", "DONE");
        // The job carries a non-empty aiWarning when the AI step failed and local rules took over.
        assertFalse(job.getString("aiWarning").isEmpty());
        assertEquals("native-local-review", product("catalogo-foto-2", 1).getString("analyzerId"));
    }

    @Test public void pauseStopsTheChainAndStartRunsOnlyUnfinishedPages() throws Exception {
        String token = page.prepare(pdf(CREAM, PERFUME), "application/pdf", 64 * 1024);
        // Starts and at once pauses, so the chain of page work is stopped partway.
        page.data("CatalogJobs", "start", options("catalogo-mayo", "token", token, "pageCount", 2));
        page.data("CatalogJobs", "pause", options("catalogo-mayo"));
        String id = CampaignJobStore.key("tienda", "catalogo-mayo");
        // Waits for each work item under the job's unique name to reach a finished state, idling
        // the main looper for up to 600 × 100 ms = 60 s.
        for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosForUniqueWork("catalog:" + id).get())
            for (int wait = 0; wait < 600 && !WorkManager.getInstance(context).getWorkInfoById(work.getId()).get().getState().isFinished(); wait++) { page.idle(); Thread.sleep(100); }
        assertEquals("PAUSED", await("catalogo-mayo", "PAUSED").getString("status"));
        // Marks page 1 as DONE with a placeholder product, so a restart that skipped finished
        // pages keeps it unchanged.
        CampaignJobStore.get(context).checkpoint(id, 1, new JSONObject().put("status", "DONE").put("products", new JSONArray().put(new JSONObject().put("name", "ya revisado"))));
        page.data("CatalogJobs", "start", options("catalogo-mayo", "token", token, "pageCount", 2));
        assertEquals(2, await("catalogo-mayo", "DONE").getInt("done"));
        // Page 1 keeps the checkpointed product, proving start re-ran page 2 only.
        assertEquals("ya revisado", product("catalogo-mayo", 1).getString("name"));
        assertEquals("Perfume floral", product("catalogo-mayo", 2).getString("name"));
    }

    @Test public void campaignEndExpiresTheJobAndItsScheduledItems() throws Exception {
        page.connect();
        // One small JPEG is used as the media of every scheduled record below.
        byte[] photo = SchedulingTest.jpeg(200, 200);
        long later = System.currentTimeMillis() + 86_400_000L;
        // Three records due in one day: one in campana-1, one with no campaign, and one in
        // campana-2, each tied to its own product id.
        for (String[] item : new String[][] { { "estado-0001", "campana-1", "producto-1" }, { "estado-0002", "", "producto-2" }, { "estado-0003", "campana-2", "producto-3" } }) {
            JSONObject record = new JSONObject().put("id", item[0]).put("status", "scheduled").put("title", "Crema").put("mime", "image/jpeg").put("bytes", photo.length)
                .put("createdAt", ScheduleRules.iso(later - 86_400_000L)).put("scheduledAt", ScheduleRules.iso(later)).put("nextAt", ScheduleRules.iso(later))
                .put("recurrence", new JSONObject().put("type", "once")).put("revision", 1).put("campaignId", item[1]).put("productId", item[2]);
            page.data("VendeScheduler", "create", new JSONObject().put("token", page.prepare(photo, "image/jpeg", 8192)).put("record", record));
        }
        String token = page.prepare(pdf(CREAM), "application/pdf", 64 * 1024);
        // The job is bound to campana-1, so that campaign's scheduled items end with it.
        page.data("CatalogJobs", "start", options("catalogo-mayo", "token", token, "pageCount", 1, "campaignId", "campana-1"));
        await("catalogo-mayo", "DONE");
        // The campaign ends 1,500 ms from now, and revision 2 follows the job's first revision.
        long expiry = System.currentTimeMillis() + 1_500;
        page.data("CatalogJobs", "updateCampaign", options("catalogo-mayo", "expiresAt", expiry, "revision", 2));
        // Waits up to 100 × 100 ms = 10 s for the early warning that the campaign ends soon.
        for (int wait = 0; wait < 100 && !notified("Tu campaña vence pronto. Puedes extenderla."); wait++) Thread.sleep(100);
        assertTrue(notified("Tu campaña vence pronto. Puedes extenderla."));
        // Sleeps past the expiry, then advances the main looper 2 s so the delayed expiry runs.
        Thread.sleep(1_600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await("catalogo-mayo", "EXPIRED");
        assertTrue(notified("Campaña finalizada. Sus publicaciones se retirarán al abrir la app."));
        // Expiry empties the campaign folder named by the job key.
        assertEquals(0, new File(context.getFilesDir(), "campaigns/" + CampaignJobStore.key("tienda", "catalogo-mayo")).list().length);
        // Only the campana-1 record is removed, leaving 2 of the 3.
        assertEquals(2, page.data("VendeScheduler", "list", new JSONObject()).getJSONArray("records").length());
        page.data("CatalogJobs", "pause", options("catalogo-mayo"));
        // An expired job cannot be started again, even after a pause.
        assertEquals("No se pudo guardar el progreso del catálogo. La campaña ya finalizó.", page.error("CatalogJobs", "start", options("catalogo-mayo", "token", token, "pageCount", 1)));
        // Removing by product id drops estado-0002, leaving estado-0003 first.
        page.data("CatalogJobs", "removeSchedules", new JSONObject().put("productIds", new JSONArray().put("producto-2")));
        assertEquals("estado-0003", page.data("VendeScheduler", "list", new JSONObject()).getJSONArray("records").getJSONObject(0).getString("id"));
        // Removing by campaign id drops the last record.
        page.data("CatalogJobs", "removeSchedules", new JSONObject().put("campaignId", "campana-2"));
        assertEquals(0, page.data("VendeScheduler", "list", new JSONObject()).getJSONArray("records").length());
        page.data("CatalogJobs", "start", options("catalogo-junio", "token", token, "pageCount", 1));
        // remove ends a live job, which list then reports as EXPIRED.
        page.data("CatalogJobs", "remove", options("catalogo-junio"));
        await("catalogo-junio", "EXPIRED");
    }
}
