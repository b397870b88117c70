/*
 * Stand-in for the phone's media extractor (android.media.MediaExtractor), whose Robolectric shadow
 * reads no real files: it hands an MP4 on to mp4parser and serves the file's real tracks (mime,
 * size, rotation, max input size, and the codec config as csd-0/csd-1, as Android gives them) and
 * their samples in time order with times in microseconds and sync flags. Times are decoding times:
 * composition offsets (B-frame reordering) are not carried. A file it cannot read fails with an
 * IOException, as on the phone. Only the members the app calls are served.
 */
package com.seldaria.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.support.Matrix;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private static final byte[] START = { 0, 0, 0, 1 };
    private List<Track> tracks = new ArrayList<>();
    private final List<long[]> times = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int[] next;

    @Implementation protected void __constructor__() {}

    @Implementation
    protected void setDataSource(String path) throws IOException {
        Movie movie;
        // Only MP4-family files are read, through mp4parser. Android's extractor also opens other
        // containers such as WebM, Ogg and MP3, and these fail here with the IOException.
        try { movie = MovieCreator.build(path); }
        catch (RuntimeException notMp4) { throw new IOException("Failed to instantiate extractor.", notMp4); }
        tracks = movie.getTracks();
        next = new int[tracks.size()];
        for (Track track : tracks) {
            long[] durations = track.getSampleDurations(), start = new long[durations.length];
            for (int index = 1; index < durations.length; index++) start[index] = start[index - 1] + durations[index - 1];
            for (int index = 0; index < start.length; index++) start[index] = start[index] * 1_000_000L / track.getTrackMetaData().getTimescale();
            times.add(start);
        }
    }

    @Implementation protected int getTrackCount() { return tracks.size(); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = tracks.get(index);
        SampleEntry entry = track.getSampleEntries().get(0);
        MediaFormat format = new MediaFormat();
        long largest = 0;
        for (org.mp4parser.muxer.Sample sample : track.getSamples()) largest = Math.max(largest, sample.getSize());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, (int) largest);
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1_000_000L / track.getTrackMetaData().getTimescale());
        if (entry instanceof VisualSampleEntry) {
            VisualSampleEntry video = (VisualSampleEntry) entry;
            format.setString(MediaFormat.KEY_MIME, entry.getType().equals("avc1") || entry.getType().equals("avc3") ? MediaFormat.MIMETYPE_VIDEO_AVC
                : entry.getType().startsWith("hv") || entry.getType().startsWith("hev") ? MediaFormat.MIMETYPE_VIDEO_HEVC : "video/" + entry.getType());
            format.setInteger(MediaFormat.KEY_WIDTH, video.getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, video.getHeight());
            Matrix matrix = track.getTrackMetaData().getMatrix();
            int rotation = Matrix.ROTATE_90.equals(matrix) ? 90 : Matrix.ROTATE_180.equals(matrix) ? 180 : Matrix.ROTATE_270.equals(matrix) ? 270 : 0;
            if (rotation != 0) format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            // Codec config is set only from an avcC box, so an HEVC track gets no csd-0 here.
            // Android gives an HEVC track's VPS, SPS and PPS as csd-0.
            for (AvcConfigurationBox avc : video.getBoxes(AvcConfigurationBox.class)) {
                format.setByteBuffer("csd-0", annexB(avc.getSequenceParameterSets()));
                format.setByteBuffer("csd-1", annexB(avc.getPictureParameterSets()));
            }
        } else if (entry instanceof AudioSampleEntry) {
            AudioSampleEntry audio = (AudioSampleEntry) entry;
            format.setString(MediaFormat.KEY_MIME, entry.getType().equals("mp4a") ? MediaFormat.MIMETYPE_AUDIO_AAC : "audio/" + entry.getType());
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, (int) audio.getSampleRate());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, audio.getChannelCount());
            for (ESDescriptorBox esds : audio.getBoxes(ESDescriptorBox.class))
                format.setByteBuffer("csd-0", ByteBuffer.wrap(esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes()));
        } else format.setString(MediaFormat.KEY_MIME, "application/" + entry.getType());
        return format;
    }

    private static ByteBuffer annexB(List<ByteBuffer> units) {
        ByteBuffer out = ByteBuffer.allocate(units.stream().mapToInt(unit -> unit.remaining() + START.length).sum());
        for (ByteBuffer unit : units) out.put(START).put(unit.duplicate());
        out.flip();
        return out;
    }

    @Implementation protected void selectTrack(int index) { selected.add(index); }

    @Implementation protected void unselectTrack(int index) { selected.remove(index); }

    /** The selected track whose next sample comes first, or -1 when none has samples left. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int track : selected)
            if (next[track] < times.get(track).length && (best < 0 || times.get(track)[next[track]] < times.get(best)[next[best]]
                || times.get(track)[next[track]] == times.get(best)[next[best]] && track < best)) best = track;
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        return track < 0 ? -1 : times.get(track)[next[track]];
    }

    @Implementation
    protected int getSampleFlags() {
        int track = getSampleTrackIndex();
        if (track < 0) return 0;
        // Only the sync flag is ever given here. Android's extractor can also report
        // SAMPLE_FLAG_ENCRYPTED and SAMPLE_FLAG_PARTIAL_FRAME.
        long[] sync = tracks.get(track).getSyncSamples();
        if (sync == null || sync.length == 0) return MediaExtractor.SAMPLE_FLAG_SYNC;
        for (long number : sync) if (number == next[track] + 1) return MediaExtractor.SAMPLE_FLAG_SYNC;
        return 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int track = getSampleTrackIndex();
        if (track < 0) return -1;
        ByteBuffer sample = tracks.get(track).getSamples().get(next[track]).asByteBuffer();
        int size = sample.remaining();
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int track = getSampleTrackIndex();
        if (track < 0) return false;
        next[track]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() {
        for (Track track : tracks) try { track.close(); } catch (IOException ignored) {}
    }
}
