/*
 * Tests three video views through a ViewHost, which mounts a view by name with props, sends it
 * commands and collects the events it emits. Clips are tiny temp files that hold only a file
 * header. Robolectric's ShadowMediaPlayer drives the local view. ShadowAlphaVideoPlayer drives the
 * other two, and its clipEnds finishes the current clip. The player works on its own thread and
 * posts to the main looper, so the tests call settle between commands and a simulated clip end.
 * The checks cover load, error, play, switch, pause and stop events, audio track state, and the
 * side-mask view's outfit reaction phases.
 */
package com.pritanix;

import static com.zenvivex.yourbox.ViewHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.pritanix.alphaVideo.AlphaVideoView;
import com.pritanix.sideMaskVideo.SideMaskVideoView;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.ShadowAlphaVideoPlayer;
import com.zenvivex.yourbox.host.ShadowFloatAudioTrack;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoViewsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ViewHost host;
    private BridgeStandIn bridge;

    @Before
    public void setUp() throws Exception {
        host = new ViewHost();
        bridge = host.bridge;
    }

    private <T extends View> T show(String name, JavaOnlyMap props) {
        // The view fills the parent's width and is 300 pixels high.
        return host.show(name, props, ViewGroup.LayoutParams.MATCH_PARENT, 300);
    }

    /** The view events of this name once count of them have come, oldest first. */
    private List<Object> events(String name, int count) throws InterruptedException {
        List<Object> events = host.viewEvents(name, count);
        // The event name is the failure message when fewer or more events arrived.
        assertEquals(name, count, events.size());
        return events;
    }

    /** Lets the player's own thread and the main looper run what the last calls handed them. */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 10 ms real sleep and a 20 ms idle of the main looper: about 100 ms of
        // real time and 200 ms of looper time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    private String clip(String name) throws Exception {
        File file = temp.newFile(name);
        // Eight bytes shaped like the start of an MP4 ftyp box, with no media after it.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return file.getPath();
    }

    @Test
    public void localVideoViewLoadsPlaysAndReportsAMissingFile() throws Exception {
        String path = clip("clip.mp4");
        // Registers a 2500 ms duration and no preparation delay for this path with the shadow
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));
        TextureView video = show("LocalVideoView", JavaOnlyMap.of("src", path, "repeat", true,
                "muted", true, "resizeMode", "cover", "renderEnabled", true));
        Map<String, Object> loaded = map(events("onLoad", 1).get(0));
        // Duration is reported in seconds, so 2500 ms arrives as 2.5.
        assertEquals(2.5, loaded.get("duration"));
        // The compositor presents the first frame.
        video.getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
        events("onFirstFrame", 1);
        // Props can change on a mounted view; the pause is set here with no event check.
        host.setProps(video, JavaOnlyMap.of("paused", true));

        // A second view whose path was never created must report onError carrying a message.
        show("LocalVideoView", JavaOnlyMap.of("src", new File(temp.getRoot(), "missing.mp4").getPath()));
        assertNotNull(map(events("onError", 1).get(0)).get("message"));
    }

    @Test
    public void alphaVideoViewPlaysSwitchesPausesAndStops() throws Exception {
        String first = clip("first.mp4");
        String second = clip("second.mp4");
        AlphaVideoView video = show("AlphaVideoView", JavaOnlyMap.of("muted", true));
        host.command(video, "playUrl", first);
        assertEquals(Map.of("currentUrl", first), map(events("onPlay", 1).get(0)));

        // setNext queues the second clip, and settle lets the player take it before the simulated
        // end.
        host.command(video, "setNext", second);
        settle();
        // Ending the first clip with a next one queued gives onSwitched with both paths, onEnd for
        // the first clip, and a second onPlay for the second.
        ShadowAlphaVideoPlayer.clipEnds(video);
        assertEquals(Map.of("endUrl", first, "currentUrl", second), map(events("onSwitched", 1).get(0)));
        assertEquals(Map.of("endUrl", first), map(events("onEnd", 1).get(0)));
        assertEquals(Map.of("currentUrl", second), map(events("onPlay", 2).get(1)));
        settle();
        // The second clip's own first frame is not reported again, and the next clip's start is.
        events("onPlay", 2);
        host.command(video, "playUrl", second);
        // Playing a clip directly by url adds the third onPlay.
        events("onPlay", 3);

        host.command(video, "pause");
        events("onPause", 1);
        host.command(video, "resume");
        settle();
        ShadowAlphaVideoPlayer.clipEnds(video);
        // With no next clip the current one ends and plays again.
        assertEquals(Map.of("endUrl", second), map(events("onEnd", 2).get(1)));
        host.command(video, "stop");
        events("onStop", 1);

        String missing = new File(temp.getRoot(), "missing.mp4").getPath();
        host.command(video, "playUrl", missing);
        // A missing file reports onError with its url through playUrl, but onPreloadError through
        // setNext.
        assertEquals(missing, map(events("onError", 1).get(0)).get("url"));
        host.command(video, "setNext", missing);
        assertEquals(missing, map(events("onPreloadError", 1).get(0)).get("url"));
    }

    /** The track that the view plays its clip's audio on, once it has received frames. */
    private static AudioTrack playingTrack(AlphaVideoView video) throws InterruptedException {
        settle();
        // Reads the private audioTrack field, then waits up to 100 times 10 ms for the playback
        // head to move, since frames arrive from the player's thread.
        AudioTrack track = ReflectionHelpers.getField(video, "audioTrack");
        for (int i = 0; i < 100 && track.getPlaybackHeadPosition() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertTrue(track.getPlaybackHeadPosition() > 0);
        return track;
    }

    @Test
    public void alphaVideoViewPlaysTheClipAudioMutesItAndEndsItOnPauseAndStop() throws Exception {
        AlphaVideoView video = show("AlphaVideoView", new JavaOnlyMap());
        host.command(video, "playUrl", clip("voice.mp4"));
        events("onPlay", 1);
        AudioTrack track = playingTrack(video);
        // The clip audio plays as 48 kHz stereo float PCM.
        assertEquals(48000, track.getSampleRate());
        assertEquals(2, track.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_FLOAT, track.getAudioFormat());

        host.setProps(video, JavaOnlyMap.of("muted", true));
        settle();
        // Muting sets the track volume to exactly 0, and unmuting sets it back to exactly 1,
        // checked with a delta of 0.
        assertEquals(0f, ((ShadowFloatAudioTrack) Shadow.extract(track)).getVolume(), 0f);
        host.setProps(video, JavaOnlyMap.of("muted", false));
        settle();
        assertEquals(1f, ((ShadowFloatAudioTrack) Shadow.extract(track)).getVolume(), 0f);

        host.command(video, "pause");
        events("onPause", 1);
        settle();
        // Pause releases the track and clears the field, so resume must build a new track, which
        // playingTrack then checks.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertNull(ReflectionHelpers.getField(video, "audioTrack"));

        host.command(video, "resume");
        AudioTrack resumed = playingTrack(video);
        host.command(video, "stop");
        events("onStop", 1);
        settle();
        // Stop releases the resumed track in the same way.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, resumed.getState());
        assertNull(ReflectionHelpers.getField(video, "audioTrack"));

        // A 5.1 clip plays in its own layout (a device's minimum buffer holds whole 24-byte frames).
        ShadowAudioTrack.setMinBufferSize(24 * 512);
        // Six channels of 4-byte float samples make the 24-byte frame, so 512 frames are 12288
        // bytes. The channel count is static on the shadow, so finally sets it back to 2 for later
        // tests.
        ShadowAlphaVideoPlayer.channels = 6;
        try {
            host.command(video, "playUrl", clip("surround.mp4"));
            assertEquals(6, playingTrack(video).getChannelCount());
        } finally {
            ShadowAlphaVideoPlayer.channels = 2;
        }
    }

    @Test
    public void sideMaskVideoViewPlaysOutfitReactionsAndTakesAWarp() throws Exception {
        String idle = clip("idle.mp4");
        String reaction = clip("reaction.mp4");
        String newOutfit = clip("outfit.mp4");
        SideMaskVideoView video = show("SideMaskVideoView", new JavaOnlyMap());
        // The polygon has three points, and the warp stores them as six numbers, an x and a y for
        // each.
        host.command(video, "setOutfitWarp", JavaOnlyMap.of("center", JavaOnlyArray.of(0.5, 0.5),
                "delta", JavaOnlyArray.of(0.1, 0), "polygon", JavaOnlyArray.of(JavaOnlyArray.of(0, 0),
                        JavaOnlyArray.of(1, 0), JavaOnlyArray.of(1, 1))));
        assertEquals(6, video.getOutfitWarp().getPolygon().length);
        // A center with a single coordinate is not accepted, and the warp becomes null.
        host.command(video, "setOutfitWarp", JavaOnlyMap.of("center", JavaOnlyArray.of(0.5)));
        assertNull(video.getOutfitWarp());

        host.command(video, "playUrl", idle);
        // Numbers come back as doubles: cycle 1 and outfit token 0 before any reaction.
        assertEquals(Map.of("currentUrl", idle, "cycle", 1.0, "outfitToken", 0.0), map(events("onPlay", 1).get(0)));
        assertEquals(idle, map(events("onPresented", 1).get(0)).get("currentUrl"));

        // Each call passes the reaction clip, its token, the new outfit clip and that clip's
        // token. Reaction 7 is prepared and then cancelled; reaction 9 is prepared and allowed.
        host.command(video, "prepareOutfitReaction", reaction, 7, newOutfit, 8);
        host.command(video, "cancelOutfitReaction", 7);
        host.command(video, "prepareOutfitReaction", reaction, 9, newOutfit, 10);
        host.command(video, "allowOutfitReaction", 9);
        settle();
        // The side-mask view plays through its first child, an AlphaVideoView, so clip ends are
        // simulated on that child.
        ShadowAlphaVideoPlayer.clipEnds((AlphaVideoView) video.getChildAt(0));
        assertEquals(Map.of("endUrl", idle, "currentUrl", reaction, "cycle", 1.0, "outfitToken", 9.0),
                map(events("onSwitched", 1).get(0)));
        settle();
        // The first end switched from idle to the reaction with token 9. This second end switches
        // from the reaction to the new outfit with token 10.
        ShadowAlphaVideoPlayer.clipEnds((AlphaVideoView) video.getChildAt(0));
        assertEquals(Map.of("endUrl", reaction, "currentUrl", newOutfit, "cycle", 1.0, "outfitToken", 10.0),
                map(events("onSwitched", 2).get(1)));
        List<String> phases = new ArrayList<>();
        for (Object event : events("onOutfitReaction", 6)) {
            phases.add(map(event).get("phase") + " " + map(event).get("token"));
        }
        // Six phase events arrive in order, and the cancelled reaction 7 never starts.
        assertEquals(List.of("prepared 7.0", "cancelled 7.0", "prepared 9.0", "allowed 9.0", "started 9.0", "ended 9.0"), phases);

        host.command(video, "pause");
        events("onPause", 1);
        host.command(video, "resume");
        host.command(video, "stop");
        events("onStop", 1);
        // No onError was emitted at any point in the run.
        assertTrue(bridge.viewEvents("onError").isEmpty());
    }
}
