/*
 * Stand-in for the phone's media muxer (android.media.MediaMuxer), whose Robolectric shadow writes
 * no real MP4: the samples it is given, with their times and key-frame flags, are written into a
 * real MP4 file by mp4parser. Each track's sample description is built from its MediaFormat as
 * Android's muxer builds it: H.264 from csd-0/csd-1 (SPS, PPS), AAC from csd-0 (its
 * AudioSpecificConfig). Only the members the app calls are served.
 */
package com.seldaria.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mp4parser.boxes.iso14496.part1.objectdescriptors.AudioSpecificConfig;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    private static final long TIMESCALE = 1_000_000L;
    private String path;
    private int orientation;
    private final List<Written> tracks = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // Any format other than MPEG-4 is refused here. Android's muxer also writes WebM, 3GPP
        // and, on newer platforms, HEIF and Ogg.
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) throw new IllegalArgumentException("MP4 output only");
        this.path = path;
        new FileOutputStream(path).close();
    }

    /**
     * Any value is kept, and stop writes no rotation unless the value is 90, 180 or 270. Android's
     * muxer throws IllegalArgumentException for other degrees, and IllegalStateException once
     * started.
     */
    @Implementation protected void setOrientationHint(int degrees) { orientation = degrees; }

    @Implementation
    protected int addTrack(MediaFormat format) throws IOException {
        String mime = format.getString(MediaFormat.KEY_MIME);
        SampleEntry entry;
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            VisualSampleEntry video = new VisualSampleEntry("avc1");
            video.setDataReferenceIndex(1);
            video.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
            video.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
            video.setHorizresolution(72);
            video.setVertresolution(72);
            video.setFrameCount(1);
            video.setDepth(24);
            AvcConfigurationBox avc = new AvcConfigurationBox();
            List<ByteBuffer> sps = units(format.getByteBuffer("csd-0")), pps = units(format.getByteBuffer("csd-1"));
            ByteBuffer first = sps.get(0);
            avc.setConfigurationVersion(1);
            avc.setAvcProfileIndication(first.get(first.position() + 1) & 255);
            avc.setProfileCompatibility(first.get(first.position() + 2) & 255);
            avc.setAvcLevelIndication(first.get(first.position() + 3) & 255);
            avc.setLengthSizeMinusOne(3);
            avc.setChromaFormat(1);
            avc.setSequenceParameterSets(sps);
            avc.setPictureParameterSets(pps);
            video.addBox(avc);
            entry = video;
        } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
            AudioSampleEntry audio = new AudioSampleEntry("mp4a");
            audio.setDataReferenceIndex(1);
            audio.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            audio.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            audio.setSampleSize(16);
            AudioSpecificConfig config = new AudioSpecificConfig();
            ByteBuffer csd = format.getByteBuffer("csd-0").duplicate(), descriptor = ByteBuffer.allocate(1 + csd.remaining());
            descriptor.put((byte) csd.remaining()).put(csd).flip();
            config.parse(0x05, descriptor);
            DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
            decoder.setObjectTypeIndication(0x40);
            decoder.setStreamType(5);
            decoder.setBufferSizeDB(1536);
            decoder.setAudioSpecificInfo(config);
            SLConfigDescriptor sync = new SLConfigDescriptor();
            sync.setPredefined(2);
            ESDescriptor stream = new ESDescriptor();
            stream.setEsId(tracks.size() + 1);
            stream.setDecoderConfigDescriptor(decoder);
            stream.setSlConfigDescriptor(sync);
            ESDescriptorBox esds = new ESDescriptorBox();
            esds.setEsDescriptor(stream);
            audio.addBox(esds);
            entry = audio;
        } else throw new IllegalArgumentException("Unsupported track: " + mime);
        tracks.add(new Written(entry, mime.startsWith("video/") ? "vide" : "soun"));
        return tracks.size() - 1;
    }

    /** Splits Annex-B data (start codes before each unit) into its units. */
    private static List<ByteBuffer> units(ByteBuffer annexB) {
        byte[] data = new byte[annexB.remaining()];
        annexB.duplicate().get(data);
        List<ByteBuffer> out = new ArrayList<>();
        int start = -1;
        for (int index = 0; index + 3 <= data.length; index++) {
            if (data[index] == 0 && data[index + 1] == 0 && data[index + 2] == 1) {
                if (start >= 0) out.add(ByteBuffer.wrap(data, start, (index > 0 && data[index - 1] == 0 ? index - 1 : index) - start).slice());
                start = index + 3;
                index += 2;
            }
        }
        if (start >= 0) out.add(ByteBuffer.wrap(data, start, data.length - start).slice());
        return out;
    }

    @Implementation protected void start() {}

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        byte[] copy = new byte[info.size];
        ByteBuffer source = data.duplicate();
        source.position(info.offset);
        source.get(copy);
        Written written = tracks.get(track);
        // Sample bytes are stored as given, so an H.264 sample in Annex-B form keeps its start
        // codes. Android's muxer turns them into the 4-byte lengths that the avcC box declares.
        written.samples.add(new SampleImpl(ByteBuffer.wrap(copy), written.entry));
        written.times.add(info.presentationTimeUs);
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) written.sync.add((long) written.samples.size());
    }

    @Implementation
    protected void stop() throws IOException {
        Movie movie = new Movie();
        for (Written track : tracks) {
            if (track.handler.equals("vide")) track.getTrackMetaData().setMatrix(orientation == 90 ? Matrix.ROTATE_90
                : orientation == 180 ? Matrix.ROTATE_180 : orientation == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
            movie.addTrack(track);
        }
        try (FileOutputStream output = new FileOutputStream(path)) { new DefaultMp4Builder().build(movie).writeContainer(output.getChannel()); }
    }

    @Implementation protected void release() {}

    /** One track as written: its samples, their times in microseconds and its key frames. */
    private static final class Written extends AbstractTrack {
        final SampleEntry entry;
        final String handler;
        final List<Sample> samples = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final List<Long> sync = new ArrayList<>();
        private final TrackMetaData metaData = new TrackMetaData();

        Written(SampleEntry entry, String handler) {
            super(handler);
            this.entry = entry;
            this.handler = handler;
            metaData.setTimescale(TIMESCALE);
            metaData.setLanguage("und");
            if (entry instanceof VisualSampleEntry) {
                metaData.setWidth(((VisualSampleEntry) entry).getWidth());
                metaData.setHeight(((VisualSampleEntry) entry).getHeight());
            } else metaData.setVolume(1);
        }

        @Override public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }

        /** Each sample lasts until the next one; the last as long as the one before it. */
        @Override public long[] getSampleDurations() {
            long[] durations = new long[times.size()];
            // Durations are the gaps between presentation times in the order the samples were
            // written, and no composition offsets are kept, so B-frame reordering is lost.
            // Android's muxer writes those offsets.
            for (int index = 0; index + 1 < times.size(); index++) durations[index] = times.get(index + 1) - times.get(index);
            if (durations.length > 0) durations[durations.length - 1] = durations.length > 1 ? durations[durations.length - 2] : 1;
            return durations;
        }

        @Override public long[] getSyncSamples() {
            return !handler.equals("vide") || sync.size() == samples.size() ? null : sync.stream().mapToLong(Long::longValue).toArray();
        }

        @Override public TrackMetaData getTrackMetaData() { return metaData; }

        @Override public String getHandler() { return handler; }

        @Override public List<Sample> getSamples() { return samples; }

        @Override public void close() {}
    }
}
