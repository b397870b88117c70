/*
 * Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric does
 * not shadow: it hands the document on to Apache PDFBox for the page count, each page's size in
 * points, and rendering a page into the given Bitmap. Only the members the app calls are served.
 */
package com.seldaria.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays the caller's to close, as with the real renderer.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() {
        try { document.close(); } catch (IOException error) { throw new IllegalStateException(error); }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}

        private PDRectangle box() { return document.getPage(index).getCropBox(); }

        @Implementation protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation protected int getHeight() { return Math.round(box().getHeight()); }

        /** Draws the whole page scaled to the bitmap, as the app calls it (no clip, no transform). */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            try {
                BufferedImage image = new PDFRenderer(document).renderImage(index, destination.getWidth() / box().getWidth(), ImageType.ARGB);
                int width = Math.min(destination.getWidth(), image.getWidth()), height = Math.min(destination.getHeight(), image.getHeight());
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                Bitmap page = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                new android.graphics.Canvas(destination).drawBitmap(page, 0, 0, null);
                page.recycle();
            } catch (IOException error) { throw new IllegalStateException(error); }
        }

        @Implementation protected void close() {}
    }
}
