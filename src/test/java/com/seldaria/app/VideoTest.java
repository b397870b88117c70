/*
 * Sends clips from test resources through the chunked file upload and then calls finalizeVideo on
 * the result. An H.264/AAC MP4 must come back as a new prepared file that holds the same tracks
 * and sample counts. Other inputs must be rejected with a set message. Both tests also check that
 * no working file starting with "compatible-" is left in the cache.
 */
package com.seldaria.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WebPage page = WebPage.open();

    /** A one-second clip made by ffmpeg: H.264 baseline video and AAC audio, or MPEG-4 Part 2 video. */
    static byte[] clip(String name) throws Exception {
        try (InputStream input = VideoTest.class.getResourceAsStream("/video/" + name)) { return input.readAllBytes(); }
    }

    private String[] compatibleFiles() { return context.getCacheDir().list((folder, name) -> name.startsWith("compatible-")); }

    @Test public void finalizeVideoRemuxesIntoANewPreparedFile() throws Exception {
        String original = page.prepare(clip("h264-aac.mp4"), "video/mp4", 4096);
        JSONObject done = page.data("VendeScheduler", "finalizeVideo", new JSONObject().put("token", original));
        assertEquals("video/mp4", done.getString("mime"));
        PreparedFiles files = new PreparedFiles(context);
        File output = files.temporary(done.getString("token"));
        assertEquals(output.length(), done.getLong("bytes"));
        // Matching per-track sample counts show that the remux kept every sample, with video as
        // track 0 and audio as track 1.
        Movie before = MovieCreator.build(files.temporary(original).getPath()), after = MovieCreator.build(output.getPath());
        assertEquals(2, after.getTracks().size());
        for (int track = 0; track < 2; track++)
            assertEquals(before.getTracks().get(track).getSamples().size(), after.getTracks().get(track).getSamples().size());
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(output.getPath());
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, extractor.getTrackFormat(1).getString(MediaFormat.KEY_MIME));
        extractor.selectTrack(0);
        extractor.selectTrack(1);
        // With both tracks selected, the first sample is at time 0, so the output starts at zero.
        assertEquals(0, extractor.getSampleTime());
        assertEquals(0, compatibleFiles().length);
    }

    @Test public void onlyAnH264Mp4IsAccepted() throws Exception {
        // A JPEG fails the container check, while an MPEG-4 Part 2 MP4 passes it and fails the
        // codec check instead.
        assertEquals("Se necesita un video MP4.", page.error("VendeScheduler", "finalizeVideo",
            new JSONObject().put("token", page.prepare(SchedulingTest.jpeg(120, 80), "image/jpeg", 4096))));
        assertEquals("Prepara el video con formato H.264 para compartirlo.", page.error("VendeScheduler", "finalizeVideo",
            new JSONObject().put("token", page.prepare(clip("mpeg4.mp4"), "video/mp4", 4096))));
        // Bytes that are not media fail while they are being read, and this exact text is expected
        // as the rejection message.
        assertEquals("Failed to instantiate extractor.", page.error("VendeScheduler", "finalizeVideo",
            new JSONObject().put("token", page.prepare("no es un video".getBytes(), "video/mp4", 4096))));
        assertEquals(0, compatibleFiles().length);
    }
}
