/*
 * Stages uploaded or imported media in the cache directory and moves finished files into the
 * publications folder under files. An upload runs begin, then append for chunks at increasing
 * offsets, then finish; each id has a .json record of expected size, MIME type and finished flag
 * next to a .part file holding the data. commit checks the staged record against the schedule's
 * metadata and the leading bytes against the MIME type, then moves the data to a random name that
 * media later looks up. cleanStaging deletes staging files older than one day.
 */
package com.seldaria.app;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

public final class PreparedFiles {
    private final File staging;
    private final File root;

    public PreparedFiles(Context context) {
        staging = new File(context.getCacheDir(), "schedule-staging");
        root = new File(context.getFilesDir(), "publications");
        staging.mkdirs();
        root.mkdirs();
    }

    private File stage(String id, String suffix) {
        // Only 36-character lowercase hex and hyphen ids are accepted, the shape of UUID.toString,
        // so an id cannot name a path outside the staging folder.
        if (id == null || !id.matches("[a-f0-9-]{36}"))
            throw new IllegalArgumentException("Archivo temporal inválido.");
        return new File(staging, id + suffix);
    }

    public synchronized String begin(long bytes, String mime) throws Exception {
        // Sizes from 1 byte to 150 MiB (157286400 bytes) are accepted, and at least 8 MiB must
        // stay free beyond the file.
        if (bytes < 1 || bytes > 150 * 1024 * 1024)
            throw new IllegalArgumentException("El archivo está vacío o supera 150 MB.");
        if (root.getUsableSpace() < bytes + 8 * 1024 * 1024)
            throw new IOException("No hay espacio suficiente. Libera espacio en el teléfono.");
        String id = UUID.randomUUID().toString();
        JSONObject meta = new JSONObject().put("bytes", bytes).put("mime", mime).put("finished", false);
        try (FileOutputStream out = new FileOutputStream(stage(id, ".json")) ) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        }
        // createNewFile returns false when a .part file with this id already exists.
        if (!stage(id, ".part").createNewFile()) throw new IOException("No se pudo preparar el archivo.");
        return id;
    }

    public JSONObject metadata(String id) throws Exception {
        try (FileInputStream in = new FileInputStream(stage(id, ".json"))) {
            ByteArrayOutputStream rawOutput = new ByteArrayOutputStream();
            copy(in, rawOutput);
            return new JSONObject(rawOutput.toString("UTF-8"));
        }
    }

    public synchronized void append(String id, long offset, String base64) throws Exception {
        // 300000 Base64 characters decode to at most 225000 bytes per chunk.
        if (base64.length() > 300_000) throw new IllegalArgumentException("Bloque demasiado grande.");
        JSONObject meta = metadata(id);
        File target = stage(id, ".part");
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // Each chunk must start exactly where the .part file ends and must not pass the declared
        // size; with 1000 bytes declared and 600 written, only offset 600 with at most 400 bytes
        // is accepted, so a resent chunk at an old offset is refused rather than written twice.
        if (meta.optBoolean("finished") || target.length() != offset || offset + data.length > meta.getLong("bytes"))
            throw new IOException("La transferencia se interrumpió. Inténtalo de nuevo.");
        try (FileOutputStream append = new FileOutputStream(target, true)) { append.write(data); }
    }

    public synchronized void finish(String id) throws Exception {
        JSONObject meta = metadata(id);
        File target = stage(id, ".part");
        // Data is synced to storage before the record is marked finished, so a finished record
        // means the .part content is complete.
        if (target.length() != meta.getLong("bytes")) throw new IOException("La pieza está incompleta.");
        try (RandomAccessFile content = new RandomAccessFile(target, "rw")) {
            content.getFD().sync();
        }
        meta.put("finished", true);
        try (FileOutputStream out = new FileOutputStream(stage(id, ".json"))) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    public File temporary(String id) throws Exception {
        // Only finished uploads can be read or committed.
        if (!metadata(id).getBoolean("finished")) throw new IOException("El archivo todavía se está preparando.");
        return stage(id, ".part");
    }

    public synchronized String importPrepared(File source, String mime) throws Exception {
        // Reuses the upload path so an imported file gets the same size limit, record and finished
        // flag; any failure removes both staging files.
        String id = begin(source.length(), mime);
        try {
            try (FileInputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(stage(id, ".part"))) {
                copy(input, output);
                output.getFD().sync();
            }
            finish(id);
            return id;
        } catch (Exception error) {
            discard(id);
            throw error;
        }
    }

    public File media(JSONObject published) throws Exception {
        String fileName = published.optString("fileName");
        // Accepts only a UUID-shaped name with a jpg, png or mp4 extension, the form commit
        // produces, and then requires the stored length to equal the recorded bytes.
        if (!fileName.matches("[a-f0-9-]{36}\\.(jpg|png|mp4)"))
            throw new IOException("No encontramos la pieza. Vuelve a programar la publicación.");
        File stored = new File(root, fileName);
        if (!stored.isFile() || stored.length() != published.getLong("bytes"))
            throw new IOException("La pieza guardada no está disponible. Vuelve a programarla desde su publicación.");
        return stored;
    }

    public File commit(String id, JSONObject meta) throws Exception {
        File temporary = temporary(id);
        JSONObject staged = metadata(id);
        // The staged size and MIME type must equal the schedule's, so a file staged for one post
        // cannot be committed with another post's metadata.
        if (staged.getLong("bytes") != meta.getLong("bytes") || !staged.getString("mime").equals(meta.getString("mime")))
            throw new IOException("El archivo no coincide con la programación.");
        String mime = meta.getString("mime");
        byte[] header = new byte[12];
        try (FileInputStream input = new FileInputStream(temporary)) {
            // Files shorter than 12 bytes are rejected before the signature check.
            if (input.read(header) < 12) throw new IOException("La pieza no contiene una imagen o video válido.");
        }
        // Signature checks: JPEG starts with FF D8 FF, PNG with 0x89 followed by ASCII PNG, and
        // MP4 carries ASCII ftyp at bytes 4 to 7; any other MIME type fails.
        boolean validHeader = mime.equals("image/jpeg") ? (header[0] & 255) == 255 && (header[1] & 255) == 216 && (header[2] & 255) == 255 :
            mime.equals("image/png") ? (header[0] & 255) == 137 && header[1] == 80 && header[2] == 78 && header[3] == 71 :
            mime.equals("video/mp4") && header[4] == 102 && header[5] == 116 && header[6] == 121 && header[7] == 112;
        if (!validHeader) throw new IOException("El contenido no corresponde a JPG, PNG o MP4.");
        File committed = new File(root, UUID.randomUUID() + (mime.equals("video/mp4") ? ".mp4" : mime.equals("image/png") ? ".png" : ".jpg"));
        // When renameTo fails, for example across file systems, the content is copied instead and
        // a partial copy is deleted on error.
        if (!temporary.renameTo(committed)) {
            try (FileInputStream input = new FileInputStream(temporary);
                 FileOutputStream output = new FileOutputStream(committed)) {
                copy(input, output);
                output.getFD().sync();
            } catch (Exception error) {
                committed.delete();
                throw error;
            }
        }
        return committed;
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        // Copies until end of stream; neither stream is closed here.
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
    }

    public static String digest(File file) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) hash.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte digit : hash.digest()) result.append(String.format("%02x", digit & 255));
        return result.toString();
    }

    public void discard(String id) {
        // A missing file just makes delete return false, so discarding an unknown id has no
        // effect.
        stage(id, ".part").delete();
        stage(id, ".json").delete();
    }

    public void cleanStaging() {
        File[] files = staging.listFiles();
        if (files == null) return;
        // Any staging file not modified for more than 86400000 ms (24 hours) is deleted, whether
        // or not its upload finished.
        for (File staged : files)
            if (System.currentTimeMillis() - staged.lastModified() > 86_400_000L) staged.delete();
    }
}
