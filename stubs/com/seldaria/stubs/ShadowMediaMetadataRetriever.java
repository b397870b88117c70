/*
 * Stand-in for the phone's media metadata reader (android.media.MediaMetadataRetriever), whose
 * Robolectric shadow knows nothing of a real file: it opens the URI through the content resolver and
 * hands the file on to mp4parser, which reads the duration in milliseconds from the movie header.
 * Only the members the app calls are served; a file that is not an MP4 fails as on the phone.
 */
package com.seldaria.stubs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.InputStream;
import java.nio.channels.Channels;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String duration;

    @Implementation protected void __constructor__() {}

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream input = context.getContentResolver().openInputStream(uri); IsoFile file = new IsoFile(Channels.newChannel(input))) {
            MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
            duration = String.valueOf(header.getDuration() * 1000 / header.getTimescale());
        } catch (Exception error) {
            throw new IllegalArgumentException("setDataSource failed", error);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        return key == MediaMetadataRetriever.METADATA_KEY_DURATION ? duration : null;
    }

    @Implementation protected void release() {}
}
