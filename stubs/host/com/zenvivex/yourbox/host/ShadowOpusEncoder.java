/*
 * Stand-in for the Opus encoder in libalpha_video that QDRecordModule calls, which is built for
 * Android only. It hands on to concentus, a pure-Java Opus, so each frame of 16-bit little-endian
 * PCM really becomes an Opus packet. Each handle is one encoder.
 */
package com.zenvivex.yourbox.host;

import com.zenvivex.yourbox.modules.QDRecordModule;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = QDRecordModule.class, isInAndroidSdk = false)
public class ShadowOpusEncoder {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, OpusEncoder> encoders = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateEncoder(int sampleRate, int channels, int bitRate) {
        try {
            OpusEncoder encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(bitRate);
            long handle = nextHandle.getAndIncrement();
            encoders.put(handle, encoder);
            return handle;
        } catch (Exception e) {
            return 0L;
        }
    }

    @Implementation
    protected byte[] nativeEncodeFrame(long encoderPtr, byte[] pcm16LeBytes, int frameSize) {
        OpusEncoder encoder = encoders.get(encoderPtr);
        if (encoder == null) {
            return null;
        }
        short[] pcm = new short[frameSize];
        for (int i = 0; i < frameSize; i++) {
            pcm[i] = (short) ((pcm16LeBytes[2 * i] & 0xFF) | (pcm16LeBytes[2 * i + 1] << 8));
        }
        byte[] packet = new byte[1275];
        try {
            int length = encoder.encode(pcm, 0, frameSize, packet, 0, packet.length);
            return Arrays.copyOf(packet, length);
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected void nativeDestroyEncoder(long encoderPtr) {
        encoders.remove(encoderPtr);
    }
}
