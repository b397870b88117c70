/*
 * Lets the web layer pick one gallery image, shrink it, run on-device Latin text recognition on it
 * and return the numbers that MetricCapture.parse finds as candidates for the user to confirm.
 * readCapture launches the picker on the UI thread and captureResult receives the chosen image.
 * The reading flag, shared by both, refuses a second pick while one is in progress. Decoding and
 * recognition run on ScheduleReceiver.IO, and the recognizer and bitmap are released once
 * recognition finishes.
 */
package com.seldaria.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.InputStream;
import java.util.Map;

@CapacitorPlugin(name = "VendeMetrics")
public class VendeMetricsPlugin extends Plugin {
    /**
     * Set when a picker is launched and cleared on each exit path of captureResult, or when
     * launching fails.
     */
    private boolean reading = false;

    @PluginMethod
    public void readCapture(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (reading) { call.reject("Termina de revisar la captura anterior."); return; }
            reading = true;
            // From API 33 the system photo picker is used; older versions fall back to the
            // document picker, limited to openable content.
            Intent pick = Build.VERSION.SDK_INT >= 33
                ? new Intent(MediaStore.ACTION_PICK_IMAGES)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            try { startActivityForResult(call, pick, "captureResult"); }
            catch (Exception error) { reading = false; call.reject("No se pudo abrir la galería. Puedes escribir las cifras."); }
        });
    }

    @ActivityCallback
    private void captureResult(PluginCall call, ActivityResult result) {
        // A null call means the saved call is gone, so only the flag is cleared.
        if (call == null) { reading = false; return; }
        // Cancelling resolves with cancelled=true instead of rejecting, so the web layer can tell
        // a dismissed picker from a failure.
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
            reading = false; call.resolve(new JSObject().put("cancelled", true)); return;
        }
        Uri uri = result.getData().getData();
        ScheduleReceiver.IO.execute(() -> {
            try {
                BitmapFactory.Options info = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so no pixel memory is allocated yet.
                info.inJustDecodeBounds = true;
                try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, info);
                }
                // Unknown sizes and images over 50 million pixels are refused before decoding; for
                // example, 8000 x 7000 is 56 million and goes to the catch below.
                if (info.outWidth <= 0 || info.outHeight <= 0 ||
                    (long) info.outWidth * info.outHeight > 50_000_000L) throw new Exception();
                BitmapFactory.Options decode = new BitmapFactory.Options();
                // For example, 6000 x 4000 gives 6000 at 1 and 3000 at 2, both too wide, so the
                // loop stops at 4 and decodes 1500 x 1000.
                decode.inSampleSize = 1;
                // Halve the decoded size until both sides fit within 2400 px.
                while ((info.outWidth / decode.inSampleSize) > 2400 ||
                    (info.outHeight / decode.inSampleSize) > 2400) decode.inSampleSize *= 2;
                Bitmap bitmap;
                // The stream is reopened because the bounds pass consumed the first one.
                try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, decode);
                }
                // A null bitmap means the data could not be decoded; throwing sends it to the
                // shared rejection below.
                if (bitmap == null) throw new Exception();
                TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(text -> {
                        JSObject candidates = new JSObject();
                        for (Map.Entry<String, Long> metric : MetricCapture.parse(text.getText()).entrySet())
                            candidates.put(metric.getKey(), metric.getValue());
                        // Values are only candidates, so confirmationRequired is always true.
                        call.resolve(new JSObject().put("candidates", candidates)
                            .put("confirmationRequired", true));
                    })
                    .addOnFailureListener(error -> call.reject("No pudimos leer cifras claras. Puedes escribirlas."))
                    .addOnCompleteListener(task -> {
                        // Runs after either the success or the failure listener, so cleanup
                        // happens once in both cases.
                        reading = false; recognizer.close(); bitmap.recycle();
                    });
            } catch (Exception error) {
                reading = false;
                call.reject("No pudimos leer esta captura. Prueba otra o escribe las cifras.");
            }
        });
    }
}
