/*
 * Rewrites a recorded video into a new MP4 without re-encoding it. The code checks the track
 * types, copies every sample in extractor order and shifts timestamps so the earliest one is zero.
 * It then reopens the result to confirm the track count. Any failure deletes the output and
 * rethrows the error.
 */
package com.seldaria.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class CompatibleVideo {
    private CompatibleVideo() {}

    // Remuxes a single H.264 video track and at most one AAC audio track into an MP4, with timestamps starting at zero.
    public static void finish(File temporary, File completed) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(temporary.getAbsolutePath());
            // tracks maps each extractor index to its muxer track, with -1 for tracks that are not
            // copied. samples counts the samples written per track.
            int[] tracks = new int[extractor.getTrackCount()];
            int[] samples = new int[tracks.length];
            Arrays.fill(tracks, -1);
            muxer = new MediaMuxer(completed.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The copy buffer starts at 1 MiB and grows to the largest max input size any track
            // declares.
            int video = 0, audio = 0, buffer = 1024 * 1024;
            long first = Long.MAX_VALUE;
            for (int index = 0; index < tracks.length; index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String type = format.getString(MediaFormat.KEY_MIME);
                // Tracks that are neither audio nor video are skipped and stay at -1.
                if (type == null || (!type.startsWith("video/") && !type.startsWith("audio/"))) continue;
                if (type.startsWith("video/")) {
                    if (!type.equals(MediaFormat.MIMETYPE_VIDEO_AVC) || ++video > 1) {
                        throw new IOException("Prepara el video con formato H.264 para compartirlo.");
                    }
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                    }
                } else if (!type.equals(MediaFormat.MIMETYPE_AUDIO_AAC) || ++audio > 1) {
                    throw new IOException("Prepara el sonido en formato AAC para compartirlo.");
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    buffer = Math.max(buffer, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                tracks[index] = muxer.addTrack(format);
                extractor.selectTrack(index);
                // The track is selected only long enough to read its first timestamp. Example:
                // video starting at 1,000,000 µs and audio at 1,020,000 µs gives first =
                // 1,000,000, so audio starts at 20,000 in the output.
                if (extractor.getSampleTime() >= 0) first = Math.min(first, extractor.getSampleTime());
                extractor.unselectTrack(index);
            }
            // A file with no video track, or with no timestamps at all, is refused here.
            if (video != 1 || first == Long.MAX_VALUE) throw new IOException("El video no contiene fotogramas completos.");
            if (buffer > 16 * 1024 * 1024) throw new IOException("El video contiene un fotograma demasiado grande.");
            ByteBuffer data = ByteBuffer.allocateDirect(buffer);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // All kept tracks are selected together, so the extractor hands out their samples
            // interleaved.
            for (int index = 0; index < tracks.length; index++) if (tracks[index] >= 0) extractor.selectTrack(index);
            muxer.start();
            while (true) {
                int source = extractor.getSampleTrackIndex();
                if (source < 0) break;
                data.clear();
                int size = extractor.readSampleData(data, 0);
                if (size < 0) break;
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                    throw new IOException("Este video está protegido.");
                }
                long position = extractor.getSampleTime() - first;
                if (position < 0) throw new IOException("El video tiene tiempos inválidos. Vuelve a prepararlo.");
                // The extractor's sync-frame flag becomes the muxer's key-frame flag; all other
                // flags are dropped.
                info.set(0, size, position, (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(tracks[source], data, info);
                samples[source]++;
                extractor.advance();
            }
            for (int index = 0; index < tracks.length; index++) {
                // Every copied track must have received at least one sample.
                if (tracks[index] >= 0 && samples[index] == 0) throw new IOException("Una pista del video quedó vacía.");
            }
            muxer.stop();
            muxer.release();
            // Cleared so the catch block does not release the muxer a second time.
            muxer = null;
            // Flushes the finished file to storage before it is checked.
            try (RandomAccessFile output = new RandomAccessFile(completed, "rw")) { output.getFD().sync(); }
            if (completed.length() < 24) throw new IOException("No se pudo terminar el archivo MP4.");
            MediaExtractor verification = new MediaExtractor();
            try {
                verification.setDataSource(completed.getAbsolutePath());
                // Reopening catches an output the muxer closed without writing all of its tracks.
                if (verification.getTrackCount() != video + audio) throw new IOException("El archivo MP4 quedó incompleto.");
            } finally { verification.release(); }
        } catch (Throwable error) {
            // The partial output is always deleted before the original error is rethrown.
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
            completed.delete();
            throw error;
        } finally { extractor.release(); }
    }

}
