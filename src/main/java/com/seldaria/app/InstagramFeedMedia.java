/*
 * Turns an image file into a 1080 by 1350 JPEG for an Instagram feed post, fitting the whole
 * picture on a white background. Output is cached under publications/instagram-feed with a name
 * built from the source's name, modification time and size, so an unchanged source reuses the
 * earlier file and a changed one produces a new file. A first decode reads only the bounds to pick
 * a subsampling factor; the second decode loads the scaled pixels.
 */
package com.seldaria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class InstagramFeedMedia {
    static File prepare(Context context, File source) throws IOException {
        File directory = new File(context.getFilesDir(), "publications/instagram-feed");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("No se pudo preparar Instagram.");
        File target = new File(directory, source.getName() + "-" + source.lastModified() +
            "-" + source.length() + ".jpg");
        // A non-empty existing file is reused as finished because a failed write deletes the
        // target below.
        if (target.isFile() && target.length() > 0) return target;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1)
            throw new IOException("No se pudo abrir la imagen para Instagram.");
        // Doubles the sample size until the decode fits 2160 by 2700, twice the output frame; for
        // a 6000 by 4000 photo, scale goes 1, 2, 4 and it decodes at 1500 by 1000.
        int scale = 1;
        while (bounds.outWidth / scale > 2160 || bounds.outHeight / scale > 2700) scale *= 2;
        bounds.inSampleSize = scale;
        bounds.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (image == null) throw new IOException("No se pudo leer la imagen para Instagram.");
        Bitmap prepared = Bitmap.createBitmap(1080, 1350, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(prepared);
            canvas.drawColor(Color.WHITE);
            // Scales the whole image into the frame without cropping; for 1500 by 1000 the factor
            // is min(0.72, 1.35) = 0.72, giving 1080 by 720 centered with 315 white pixels above
            // and below.
            float factor = Math.min(1080f / image.getWidth(), 1350f / image.getHeight());
            float width = image.getWidth() * factor;
            float height = image.getHeight() * factor;
            RectF area = new RectF((1080f - width) / 2f, (1350f - height) / 2f,
                (1080f + width) / 2f, (1350f + height) / 2f);
            canvas.drawBitmap(image, null, area, new Paint(Paint.ANTI_ALIAS_FLAG |
                Paint.FILTER_BITMAP_FLAG));
            try (FileOutputStream output = new FileOutputStream(target)) {
                if (!prepared.compress(Bitmap.CompressFormat.JPEG, 94, output))
                    throw new IOException("No se pudo guardar la imagen de Instagram.");
                // Syncs the data to storage before the file is returned and later reused from the
                // cache.
                output.getFD().sync();
            }
        } catch (IOException error) {
            // Removes a partial output so the cache check above will not accept it on the next
            // call.
            target.delete();
            throw error;
        } finally {
            // Both bitmaps are recycled on success as well as on failure.
            image.recycle();
            prepared.recycle();
        }
        return target;
    }
}
