/*
 * Stand-in for ML Kit's on-device text recognition, whose native pipeline cannot load under
 * Robolectric (its Task would never complete): getClient returns a recognizer that hands the image
 * on to Debian's tesseract-ocr and builds ML Kit's Text, TextBlock and Line from tesseract's TSV
 * output (each word with its box), with their public constructors. Only the members the app calls
 * are served: process(InputImage) and close().
 */
package com.seldaria.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TextRecognition.class)
public class ShadowTextRecognition {
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // The options argument is ignored: every client runs tesseract in Spanish, whichever
        // script ML Kit's options would pick.
        return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(), new Class<?>[] { TextRecognizer.class }, (proxy, method, args) -> {
            if (method.getName().equals("close")) return null;
            if (method.getName().equals("process") && args.length == 1 && args[0] instanceof InputImage) return process((InputImage) args[0]);
            throw new UnsupportedOperationException("The OCR stand-in serves process(InputImage) and close() only");
        });
    }

    private static Task<Text> process(InputImage image) {
        // The Task is already complete when it is returned, because recognition runs on the
        // calling thread; ML Kit finishes its Task later. Only a bitmap-backed InputImage is read.
        try { return Tasks.forResult(recognize(image.getBitmapInternal())); }
        catch (Exception error) { return Tasks.forException(error); }
    }

    /** Runs tesseract on the bitmap and groups its words into lines and its lines into blocks. */
    static Text recognize(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr-", ".png");
        try {
            try (FileOutputStream output = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "spa", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Map<String, List<String[]>> lines = new LinkedHashMap<>();
            try (BufferedReader tsv = new BufferedReader(new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                // level page block paragraph line word left top width height confidence text
                for (String row; (row = tsv.readLine()) != null; ) {
                    String[] cells = row.split("\t", -1);
                    if (cells.length == 12 && cells[0].equals("5") && !cells[11].isBlank())
                        lines.computeIfAbsent(cells[2] + "/" + cells[3] + "/" + cells[4], key -> new ArrayList<>()).add(cells);
                }
            }
            if (tesseract.waitFor() != 0) throw new IllegalStateException("tesseract failed");
            Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
            for (List<String[]> words : lines.values()) {
                StringBuilder text = new StringBuilder();
                Rect box = null;
                for (String[] word : words) {
                    int left = Integer.parseInt(word[6]), top = Integer.parseInt(word[7]);
                    Rect wordBox = new Rect(left, top, left + Integer.parseInt(word[8]), top + Integer.parseInt(word[9]));
                    if (box == null) box = wordBox; else box.union(wordBox);
                    text.append(text.length() == 0 ? "" : " ").append(word[11]);
                }
                blocks.computeIfAbsent(words.get(0)[2], key -> new ArrayList<>())
                    .add(new Text.Line(text.toString(), box, Collections.emptyList(), "es", null, Collections.emptyList(), 1f, 0f));
            }
            List<Text.TextBlock> out = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            for (List<Text.Line> block : blocks.values()) {
                StringBuilder text = new StringBuilder();
                Rect box = new Rect(block.get(0).getBoundingBox());
                for (Text.Line line : block) {
                    text.append(text.length() == 0 ? "" : "\n").append(line.getText());
                    box.union(line.getBoundingBox());
                }
                out.add(new Text.TextBlock(text.toString(), box, Collections.emptyList(), "es", null, block));
                all.append(all.length() == 0 ? "" : "\n").append(text);
            }
            return new Text(all.toString(), out);
        } finally { png.delete(); }
    }
}
