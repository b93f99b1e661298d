/*
 * Stand-in for libalpha_video, the native video player behind AlphaVideoView, which is built for
 * Android only and is a decoder and renderer that the JVM host can't run. Each handle is a player
 * that opens its clip (a file, or a URL it can read), reports its first frame when it loads,
 * preloads a next clip, pauses, resumes, replays and stops, and calls back on the view as the
 * native player does. It decodes no frames and no audio: each clip's audio is silence at one rate
 * and channel count, handed out as zero frames at the pace of the clip while it plays. The end of
 * a clip comes when a run calls clipEnds, as the native player reports it at the end of the
 * stream.
 */
package com.zenvivex.yourbox.host;

import com.pritanix.alphaVideo.AlphaVideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = AlphaVideoView.class, isInAndroidSdk = false)
public class ShadowAlphaVideoPlayer extends ShadowTextureView {
    private static final int SAMPLE_RATE = 48000;
    /** The channel count of each clip's audio; a test may declare another layout. */
    public static int channels = 2;

    private static final class Player {
        String url;
        boolean ready;
        boolean playing;
        boolean paused;
        /** The time (System.nanoTime) up to which the clip's audio has been handed out. */
        volatile long audioClock;
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();

    @RealObject
    private AlphaVideoView view;

    /** The clip that this view plays reaches its end, unless it is paused or stopped. */
    public static void clipEnds(AlphaVideoView view) {
        long handle = ReflectionHelpers.getField(view, "nativeHandle");
        Player player = players.get(handle);
        if (player != null && player.playing && !player.paused) {
            view.onNativeEnded();
        }
    }

    private static boolean canOpen(String url) {
        try {
            URI uri = URI.create(url);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                File file = uri.getScheme() == null ? new File(url) : new File(uri);
                return file.isFile() && file.canRead();
            }
            try (InputStream in = uri.toURL().openStream()) {
                return in.read() >= 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected long nativeCreate() {
        long handle = nextHandle.getAndIncrement();
        players.put(handle, new Player());
        return handle;
    }

    @Implementation
    protected long nativeCreateAndPreload(String path, boolean looping, byte[] iosBundleContent, byte[] androidAssetContent) {
        long handle = nativeCreate();
        Player player = players.get(handle);
        player.url = path;
        player.ready = canOpen(path);
        if (!player.ready) {
            view.onNativePreloadError("cannot open " + path);
        }
        return handle;
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        players.remove(handle);
    }

    @Implementation
    protected boolean nativeLoad(long handle, String path, boolean looping) {
        Player player = players.get(handle);
        if (player == null || !canOpen(path)) {
            view.onNativeError("cannot open " + path);
            return false;
        }
        player.url = path;
        player.ready = true;
        player.playing = true;
        player.paused = false;
        player.audioClock = System.nanoTime();
        view.onNativeFirstFrame();
        return true;
    }

    @Implementation
    protected boolean nativeIsPreloadReady(long handle) {
        Player player = players.get(handle);
        return player != null && player.ready;
    }

    @Implementation
    protected void nativePlayPreloaded(long handle) {
        Player player = players.get(handle);
        if (player != null) {
            player.playing = true;
            player.paused = false;
            player.audioClock = System.nanoTime();
            view.onNativeFirstFrame();
        }
    }

    @Implementation
    protected boolean nativeReplay(long handle) {
        Player player = players.get(handle);
        if (player == null || !player.ready) {
            return false;
        }
        player.playing = true;
        player.audioClock = System.nanoTime();
        return true;
    }

    @Implementation
    protected void nativePause(long handle) {
        Player player = players.get(handle);
        if (player != null) {
            player.paused = true;
        }
    }

    @Implementation
    protected void nativeResume(long handle) {
        Player player = players.get(handle);
        if (player != null) {
            player.paused = false;
            player.audioClock = System.nanoTime();
        }
    }

    @Implementation
    protected void nativeStop(long handle) {
        Player player = players.get(handle);
        if (player != null) {
            player.playing = false;
            player.url = null;
        }
    }

    @Implementation
    protected boolean nativeHasAudio(long handle) {
        Player player = players.get(handle);
        return player != null && player.ready && player.url != null;
    }

    @Implementation
    protected double nativeGetSampleRate(long handle) {
        return SAMPLE_RATE;
    }

    @Implementation
    protected int nativeGetChannels(long handle) {
        return channels;
    }

    /** The frames of silence that the clip has played since the last pull, at most those asked for. */
    @Implementation
    protected int nativePullAudio(long handle, float[] destSamples, int requestedFrames) {
        Player player = players.get(handle);
        if (player == null || !player.playing || player.paused) {
            return 0;
        }
        long frames = Math.min(requestedFrames, (System.nanoTime() - player.audioClock) * SAMPLE_RATE / 1_000_000_000L);
        if (frames <= 0) {
            return 0;
        }
        player.audioClock += frames * 1_000_000_000L / SAMPLE_RATE;
        Arrays.fill(destSamples, 0, (int) frames * channels, 0f);
        return (int) frames;
    }
}
