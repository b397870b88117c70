/*
 * Checks on-device text recognition through two plugin calls. recognizeCatalogPage returns text
 * blocks whose coordinates are fractions of the image size. VendeMetrics.readCapture opens the
 * image picker and reads metric numbers from the chosen screenshot. printed and encoded build the
 * input images and are shared with the catalog job tests.
 */
package com.seldaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private final WebPage page = WebPage.open();

    /** A white page with each line printed large in black, one under another. */
    static Bitmap printed(int width, int height, String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(44);
        Canvas canvas = new Canvas(bitmap);
        // Line i has its baseline at 90 + 90·i px and starts at x = 60 px; on a 900 px wide image
        // that is 60 / 900 ≈ 0.067, inside the 0.05–0.1 range asserted below.
        for (int index = 0; index < lines.length; index++) canvas.drawText(lines[index], 60, 90 + index * 90, ink);
        return bitmap;
    }

    /**
     * PNG is lossless and ignores the quality of 95; it applies to JPEG only.
     */
    static byte[] encoded(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    @Test public void recognizeCatalogPageGivesNormalizedBlocks() throws Exception {
        byte[] png = encoded(printed(900, 400, "Crema hidratante", "Ref: AB-123", "Ahora $39.900"), Bitmap.CompressFormat.PNG);
        JSONArray blocks = page.data("VendeCatalog", "recognizeCatalogPage", new JSONObject().put("token", page.prepare(png, "image/png", 32 * 1024))).getJSONArray("blocks");
        assertEquals(3, blocks.length());
        String[] expected = { "Crema hidratante", "Ref: AB-123", "Ahora $39.900" };
        for (int index = 0; index < 3; index++) {
            JSONObject block = blocks.getJSONObject(index);
            // Block ids follow reading order from top to bottom: native-0, native-1, native-2.
            assertEquals("native-" + index, block.getString("id"));
            assertEquals(expected[index], block.getString("text"));
            assertTrue(block.getDouble("x") > 0.05 && block.getDouble("x") < 0.1);
            // Each block is wider than a fifth of the image, and its right edge stays inside it.
            assertTrue(block.getDouble("width") > 0.2 && block.getDouble("x") + block.getDouble("width") <= 1);
            // The second line's baseline is at 180 of 400 px = 0.45, so its top must fall between
            // 0.2 and 0.5.
            assertTrue(block.getDouble("y") > index * 0.2 && block.getDouble("y") < (index + 1) * 0.25);
        }
        // PDF bytes cannot be decoded as a bitmap, so recognition fails with a user-facing
        // message.
        String notAnImage = page.prepare("%PDF-1.4 not a picture".getBytes(), "application/pdf", 1024);
        assertEquals("No se pudo reconocer el texto de esta página.", page.error("VendeCatalog", "recognizeCatalogPage", new JSONObject().put("token", notAnImage)));
    }

    @Test public void readCaptureReadsMetricsFromAPickedScreenshot() throws Exception {
        File screenshot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "captura.png");
        Files.write(screenshot.toPath(), encoded(printed(800, 300, "Vistas: 1.234", "Respuestas 56"), Bitmap.CompressFormat.PNG));
        // post returns the call id at once; idle lets the plugin launch the picker.
        String reading = page.post("VendeMetrics", "readCapture", new JSONObject());
        page.idle();
        // A second call while the first is still waiting for its picker result is refused.
        assertEquals("Termina de revisar la captura anterior.", page.error("VendeMetrics", "readCapture", new JSONObject()));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, page.started().get(0).getAction());
        // Returns the screenshot's file URI as the picker result.
        page.result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        JSONObject read = page.reply(reading).getJSONObject("data");
        // The numbers are candidates that the user is asked to confirm.
        assertTrue(read.getBoolean("confirmationRequired"));
        // "Vistas: 1.234" uses a dot as thousands separator, giving 1234; "Respuestas 56" gives
        // 56.
        assertEquals(1234, read.getJSONObject("candidates").getLong("views"));
        assertEquals(56, read.getJSONObject("candidates").getLong("replies"));
        String cancelled = page.post("VendeMetrics", "readCapture", new JSONObject());
        page.idle();
        // Cancelling the picker resolves the call with cancelled true instead of an error.
        page.result(Activity.RESULT_CANCELED, null);
        assertTrue(page.reply(cancelled).getJSONObject("data").getBoolean("cancelled"));
    }
}
