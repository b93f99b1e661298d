/*
 * Tests the recording module: the record-permission states and requests made through MainActivity,
 * microphone capture sent to JavaScript as Opus packets in "QDRecordMessage" events, stopping with
 * the elapsed duration, cancel and release, touch vibration, and the listing of the audio module.
 * microphoneHearsATone installs a ShadowAudioRecord source that synthesises a 440 Hz sine at 16
 * kHz and sleeps so audio arrives in real time; QDLocalAsrModuleTest reuses it. Every test starts
 * with a fresh bridge and activity. tearDown releases the module and clears the static source, so
 * no capture runs on into the next test.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Vibrator;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.utils.SpUtils;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QDRecordModuleTest {
    private Application app;
    private BridgeStandIn bridge;
    private MainActivity activity;
    private QDRecordModule module;

    @Before
    public void setUp() {
        // SpUtils.preferences is static, so it is reset to null before every test to keep a value
        // from an earlier test out.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        // The module needs an activity for permission requests; the first test reads the request
        // back from this activity's shadow.
        activity = ViewHost.mainActivity(bridge);
        module = bridge.module("QDRecordModule");
    }

    @After
    public void tearDown() {
        // Releasing after every test stops any recording that a failing assertion left running,
        // before the source is cleared.
        module.releaseResource();
        ShadowAudioRecord.clearSource();
    }

    /** A microphone that hears a 440 Hz tone, delivered as fast as a device delivers it. */
    static void microphoneHearsATone() {
        // The source is set statically on ShadowAudioRecord, so the app's audio reads are served
        // by this one object. Its sample counter runs on across reads, so the sine stays
        // continuous from one buffer to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each sample is written as two bytes, low byte first (16-bit little-endian PCM).
                // The i + 1 < size bound leaves an odd last byte untouched, yet the full size is
                // still returned.
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = tone();
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // size bytes hold size / 2 samples, and pacing is by samples, not bytes.
                pace(size / 2);
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = tone();
                }
                pace(size);
                return size;
            }

            private short tone() {
                // The phase advances 2π·440/16000 ≈ 0.173 rad per sample. A peak of 8000 stays far
                // from the 16-bit limit, and the sine's RMS, 8000/√2 ≈ 5657, is well above the
                // 1000 that the recording test asks of decoded audio.
                return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000.0));
            }

            private void pace(int samples) {
                try {
                    // 16 samples last 1 ms at 16 kHz, so sleeping samples / 16 ms delivers audio
                    // at device speed: a 960-sample read, one 60 ms frame, sleeps 60 ms. Because
                    // of integer division, reads under 16 samples do not sleep.
                    Thread.sleep(samples / 16);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again, so the reading thread can still see that it
                    // was interrupted after the sleep is cut short.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    private List<Object> recordEvents(int atLeast) throws InterruptedException {
        // Waits up to 10 s for at least atLeast messages. With atLeast 0 the loop never runs and
        // the current list comes back at once.
        long end = System.currentTimeMillis() + 10_000;
        while (bridge.events("QDRecordMessage").size() < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return bridge.events("QDRecordMessage");
    }

    @Test
    public void permissionIsReportedAsCanPromptThenRefusedThenGranted() throws Exception {
        JsPromise status = new JsPromise();
        // The status is 0 before any request has been made.
        module.getRecordPermissionStatus(status);
        assertEquals(0, status.value());

        JsPromise request = new JsPromise();
        // The request goes through the activity, whose last requested permission must be
        // RECORD_AUDIO.
        module.requestRecordPermission(request);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the activity's callback directly, and it settles the
        // pending request with false.
        activity.onRequestPermissionsResult(13091, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, request.value());

        // Asked once and refused without a rationale: no prompt can be shown again.
        status = new JsPromise();
        module.getRecordPermissionStatus(status);
        // After that denial the status is 1.
        assertEquals(1, status.value());
        JsPromise again = new JsPromise();
        // The second request resolves false without any new result being delivered to the
        // activity.
        module.requestRecordPermission(again);
        assertEquals(false, again.value());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JsPromise check = new JsPromise();
        // After the grant, the check resolves true and the status is 2.
        module.checkRecordPermission(check);
        assertEquals(true, check.value());
        status = new JsPromise();
        module.getRecordPermissionStatus(status);
        assertEquals(2, status.value());
    }

    @Test
    public void recordingSendsOpusPacketsOfTheMicrophonePcmAndStopGivesTheDuration() throws Exception {
        // Without the permission, starting sends no message.
        module.startRecord();
        // recordEvents(0) does not wait, so this reads the message list as it is right after the
        // start.
        assertTrue("no recording without the permission", recordEvents(0).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHearsATone();
        module.startRecord();
        List<Object> packets = recordEvents(3);
        // The shadow clock is advanced rather than slept on. stopRecord then reports exactly 2.5,
        // so the duration is in seconds on the clock Robolectric controls.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        JsPromise stop = new JsPromise();
        module.stopRecord(stop);
        assertEquals(2.5, ((ReadableMap) stop.value()).getDouble("duration"), 0);

        // Each packet decodes to one 60 ms frame, and the tone comes through.
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        // 960 samples are one 60 ms frame at 16 kHz.
        short[] pcm = new short[960];
        for (Object event : packets.subList(0, 3)) {
            ReadableArray array = (ReadableArray) event;
            // Each message is a ReadableArray of ints. Casting to byte keeps the low eight bits,
            // so a value sent as 0–255 or as a signed byte gives back the same byte.
            byte[] packet = new byte[array.size()];
            for (int i = 0; i < packet.length; i++) {
                packet[i] = (byte) array.getInt(i);
            }
            // One decoder takes the three packets in order, so its state carries from packet to
            // packet. pcm is overwritten each time, so the energy below is that of the third
            // packet's frame alone.
            assertEquals(960, decoder.decode(packet, 0, packet.length, pcm, 0, 960, false));
        }
        double energy = 0;
        for (short s : pcm) {
            energy += s * (double) s;
        }
        // The frame's RMS must exceed 1000. The source's sine has an RMS of about 5657, so silence
        // fails this check while normal codec loss passes.
        assertTrue(Math.sqrt(energy / pcm.length) > 1000);
    }

    @Test
    public void cancelAndReleaseStopTheRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHearsATone();
        module.startRecord();
        // Waiting for one packet ensures capture is under way before it is cancelled.
        recordEvents(1);
        module.cancelRecord();
        // The count is taken, 300 ms pass (five 60 ms frames of real-time audio), and the count
        // must be unchanged, so no packet follows the cancel.
        int sent = bridge.events("QDRecordMessage").size();
        Thread.sleep(300);
        assertEquals(sent, bridge.events("QDRecordMessage").size());

        module.startRecord();
        // The restart must add at least one message beyond those counted before, so release is
        // tested on a live recording.
        recordEvents(sent + 1);
        module.releaseResource();
        sent = bridge.events("QDRecordMessage").size();
        Thread.sleep(300);
        assertEquals(sent, bridge.events("QDRecordMessage").size());
        JsPromise stop = new JsPromise();
        // After release, stop still resolves, with a duration of 0.0.
        module.stopRecord(stop);
        assertEquals(0.0, ((ReadableMap) stop.value()).getDouble("duration"), 0);
    }

    @Test
    public void touchFeedbackVibratesFortyMilliseconds() {
        // A touchFeedback(3) call must leave the shadow Vibrator running for 40 ms.
        module.touchFeedback(3);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void theAudioModuleIsListedUnderItsName() throws Exception {
        // moduleNames is given the app's own packages, through the ReactApplication cast, so the
        // check covers the list the app really registers.
        assertTrue(bridge.moduleNames(BridgeStandIn.packagesOf((ReactApplication) app)).contains("QDAudioModule"));
    }
}
