/*
 * Stand-in for the parts of the device's audio output that Robolectric's AudioTrack leaves out:
 * float PCM written to a track is taken as its bytes are (counted towards the playback head and
 * handed to Robolectric's audio data listeners), and the volume that the track sets on the mixer
 * is kept so that a run can read it.
 */
package com.zenvivex.yourbox.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class ShadowFloatAudioTrack extends ShadowAudioTrack {
    private volatile float volume = 1f;

    /** The mixer volume of the track's left channel. */
    public float getVolume() {
        return volume;
    }

    @Implementation
    protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInFloats * 4).order(ByteOrder.nativeOrder());
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats);
        int written = native_write_native_bytes(bytes, 0, bytes.capacity(), format, isBlocking);
        return written < 0 ? written : written / 4;
    }

    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
        volume = leftVolume;
    }
}
