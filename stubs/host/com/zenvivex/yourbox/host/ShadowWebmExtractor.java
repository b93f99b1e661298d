/*
 * Stand-in for the WebM side of the device's MediaExtractor, which the JVM host lacks: Robolectric's
 * extractor knows only tracks that a run registers, and lets one track be selected at a time. A
 * WebM file opened by path is read here instead: its tracks (VP8, VP9, AV1, Opus, Vorbis) become
 * formats, and the SimpleBlocks of its clusters become samples, returned in presentation-time
 * order over all selected tracks with their track index, time and key-frame flag. Any other source
 * goes to Robolectric's extractor.
 */
package com.zenvivex.yourbox.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(MediaExtractor.class)
public class ShadowWebmExtractor extends ShadowMediaExtractor {
    private static final int EBML = 0x1A45DFA3;
    /** Elements whose children are read in place: Segment, Info, Tracks, TrackEntry, Video, Audio, Cluster. */
    private static final Set<Integer> MASTERS = Set.of(0x18538067, 0x1549A966, 0x1654AE6B, 0xAE, 0xE0, 0xE1, 0x1F43B675);
    private static final Map<String, String> MIMES = Map.of("V_VP8", "video/x-vnd.on2.vp8", "V_VP9", "video/x-vnd.on2.vp9",
            "V_AV1", "video/av01", "A_OPUS", "audio/opus", "A_VORBIS", "audio/vorbis");

    private static final class Sample {
        final int track;
        final long timeUs;
        final boolean key;
        final byte[] data;

        Sample(int track, long timeUs, boolean key, byte[] data) {
            this.track = track;
            this.timeUs = timeUs;
            this.key = key;
            this.data = data;
        }
    }

    /** Null while the source is not a WebM file. */
    private List<MediaFormat> formats;
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int position;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            bytes = new byte[0];
        }
        if (bytes.length < 4 || ByteBuffer.wrap(bytes).getInt() != EBML) {
            super.setDataSource(path);
            return;
        }
        formats = new ArrayList<>();
        read(ByteBuffer.wrap(bytes));
        samples.sort(Comparator.comparingLong(sample -> sample.timeUs));
    }

    /** Walks the elements in file order, entering the masters and keeping what the extractor reports. */
    private void read(ByteBuffer in) {
        Map<Long, Integer> trackIndexes = new HashMap<>();
        MediaFormat track = null;
        long trackNumber = 0;
        long scaleNs = 1_000_000;
        long clusterTime = 0;
        while (in.hasRemaining()) {
            int id = (int) vint(in, false);
            long size = vint(in, true);
            if (MASTERS.contains(id)) {
                if (id == 0xAE) {
                    track = new MediaFormat();
                    formats.add(track);
                }
                continue;
            }
            ByteBuffer body = in.slice().limit((int) Math.min(size, in.remaining()));
            in.position(in.position() + body.limit());
            switch (id) {
                case 0x2AD7B1: scaleNs = unsigned(body); break;
                case 0xD7:
                    trackNumber = unsigned(body);
                    trackIndexes.put(trackNumber, formats.size() - 1);
                    break;
                case 0x86:
                    String codec = new String(bytes(body)).trim();
                    track.setString(MediaFormat.KEY_MIME, MIMES.getOrDefault(codec, codec));
                    break;
                case 0xB0: track.setInteger(MediaFormat.KEY_WIDTH, (int) unsigned(body)); break;
                case 0xBA: track.setInteger(MediaFormat.KEY_HEIGHT, (int) unsigned(body)); break;
                case 0xB5:
                    double rate = size == 4 ? body.getFloat() : body.getDouble();
                    track.setInteger(MediaFormat.KEY_SAMPLE_RATE, (int) rate);
                    break;
                case 0x9F: track.setInteger(MediaFormat.KEY_CHANNEL_COUNT, (int) unsigned(body)); break;
                case 0xE7: clusterTime = unsigned(body); break;
                case 0xA3:
                    Integer index = trackIndexes.get(vint(body, true));
                    long time = (clusterTime + body.getShort()) * scaleNs / 1000;
                    boolean key = (body.get() & 0x80) != 0;
                    if (index != null) {
                        samples.add(new Sample(index, time, key, bytes(body)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** An EBML variable-length integer: an element id keeps its length marker, a size drops it. */
    private static long vint(ByteBuffer in, boolean dropMarker) {
        int first = in.get() & 0xFF;
        int length = Integer.numberOfLeadingZeros(first) - 23;
        long value = dropMarker ? first & (0xFF >> length) : first;
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (in.get() & 0xFF);
        }
        // A size of all ones is unknown: the element runs on to the end of its parent.
        return dropMarker && value == (1L << (7 * length)) - 1 ? in.remaining() : value;
    }

    private static long unsigned(ByteBuffer body) {
        long value = 0;
        while (body.hasRemaining()) {
            value = (value << 8) | (body.get() & 0xFF);
        }
        return value;
    }

    private static byte[] bytes(ByteBuffer body) {
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        return bytes;
    }

    /** The current sample: the next one at or after the position whose track is selected. */
    private Sample current() {
        while (position < samples.size() && !selected.contains(samples.get(position).track)) {
            position++;
        }
        return position < samples.size() ? samples.get(position) : null;
    }

    @Override
    @Implementation
    protected int getTrackCount() {
        return formats == null ? super.getTrackCount() : formats.size();
    }

    @Override
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return formats == null ? super.getTrackFormat(index) : formats.get(index);
    }

    @Override
    @Implementation
    protected void selectTrack(int index) {
        if (formats == null) {
            super.selectTrack(index);
        } else {
            selected.add(index);
        }
    }

    @Override
    @Implementation
    protected void unselectTrack(int index) {
        if (formats == null) {
            super.unselectTrack(index);
        } else {
            selected.remove(index);
        }
    }

    @Override
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (formats == null) {
            return super.readSampleData(buffer, offset);
        }
        Sample sample = current();
        if (sample == null) {
            return -1;
        }
        if (sample.data.length > buffer.capacity() - offset) {
            // As the device's extractor: a sample that does not fit is refused and stays current.
            throw new IllegalArgumentException("sample larger than the buffer");
        }
        buffer.clear().position(offset);
        buffer.put(sample.data).flip().position(offset);
        return sample.data.length;
    }

    @Override
    @Implementation
    protected boolean advance() {
        if (formats == null) {
            return super.advance();
        }
        if (current() == null) {
            return false;
        }
        position++;
        return current() != null;
    }

    @Override
    @Implementation
    protected int getSampleTrackIndex() {
        if (formats == null) {
            return super.getSampleTrackIndex();
        }
        Sample sample = current();
        return sample == null ? -1 : sample.track;
    }

    /** Robolectric's extractor has no times or flags, and answers 0 for them. */
    @Implementation
    protected long getSampleTime() {
        if (formats == null) {
            return 0;
        }
        Sample sample = current();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        if (formats == null) {
            return 0;
        }
        Sample sample = current();
        return sample == null ? -1 : sample.key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }
}
