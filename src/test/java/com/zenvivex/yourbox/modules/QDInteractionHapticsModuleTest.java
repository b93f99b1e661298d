/*
 * Tests how QDInteractionHapticsModule turns prepared tick patterns into vibration on three device
 * profiles, chosen through Build's manufacturer and model. On the first profile it plays primitive
 * compositions on the default vibrator, which supports only the low tick. On the second it falls
 * back to view haptic feedback, and on the unlisted third no new playback shows. Patterns must be
 * prepared before any gesture or achievement plays, and a gesture must also arrive within its
 * window.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QDInteractionHapticsModuleTest {
    /**
     * The only primitive the vibrator reports as supported, and the one every pattern names.
     */
    private static final int LOW_TICK = VibrationEffect.Composition.PRIMITIVE_LOW_TICK;

    private Application app;
    private BridgeStandIn bridge;
    private MainActivity activity;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        // The preferences cache is static, so it is cleared for each test.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        activity = ViewHost.mainActivity(bridge);
        Vibrator device = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        vibrator = shadowOf(device);
        vibrator.setSupportedPrimitives(List.of(LOW_TICK));
    }

    /**
     * Sets Build's manufacturer and model before taking the module from the bridge, so each test
     * picks its device profile before using the module.
     */
    private QDInteractionHapticsModule onDevice(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return bridge.module("QDInteractionHapticsModule");
    }

    /**
     * Reads its arguments as pairs of scale and start: pulses(0.5, 0, 0.9, 120) gives two low
     * ticks, at 0 ms and at 120 ms. An odd count throws when it reaches the missing last start.
     */
    private static JavaOnlyArray pulses(double... scaleThenStart) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int i = 0; i < scaleThenStart.length; i += 2) {
            array.pushMap(JavaOnlyMap.of("primitive", "PRIMITIVE_LOW_TICK",
                    "scale", scaleThenStart[i], "logicalStartMs", scaleThenStart[i + 1]));
        }
        return array;
    }

    /**
     * Four gesture patterns of one tick each, differing only by scale, plus the given achievement
     * pattern.
     */
    private static JavaOnlyMap patterns(JavaOnlyArray achievement) {
        return JavaOnlyMap.of("contact_ordinary", pulses(0.3, 0), "contact_hotspot", pulses(0.6, 0),
                "stroke_ordinary", pulses(0.2, 0), "stroke_hotspot", pulses(0.4, 0), "achievement", achievement);
    }

    @Test
    public void aFullDevicePlaysTicksOfThePatternOnlyWhileArmedAndFresh() {
        QDInteractionHapticsModule module = onDevice("Google", "Pixel 8");
        // Before prepareInteraction the module is unarmed, so even a fresh request plays nothing.
        module.playInteractionGesture("contact", true, SystemClock.uptimeMillis(), 80);
        assertTrue("unarmed", vibrator.getPrimitiveSegmentsInPrimitiveEffects().isEmpty());

        module.prepareInteraction(patterns(pulses(0.5, 0, 0.9, 120)));
        // contact with true picks contact_hotspot, whose single tick plays at scale 0.6 with no
        // delay.
        module.playInteractionGesture("contact", true, SystemClock.uptimeMillis(), 80);
        assertEquals(List.of(new ShadowVibrator.PrimitiveEffect(LOW_TICK, 0.6f, 0)), vibrator.getPrimitiveSegmentsInPrimitiveEffects());

        // A request older than its window plays nothing.
        long sentAt = SystemClock.uptimeMillis();
        // The clock moves 100 ms past sentAt, beyond the 80 ms window, so the stroke request is
        // dropped and the list stays unchanged.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        module.playInteractionGesture("stroke", false, sentAt, 80);
        assertEquals(List.of(new ShadowVibrator.PrimitiveEffect(LOW_TICK, 0.6f, 0)), vibrator.getPrimitiveSegmentsInPrimitiveEffects());

        // With anticipation, the second tick keeps its logical start after the first tick's length.
        vibrator.setPrimitiveDurations(LOW_TICK, 12);
        module.playInteractionAchievement(false);
        List<ShadowVibrator.PrimitiveEffect> achievement = List.of(new ShadowVibrator.PrimitiveEffect(LOW_TICK, 0.5f, 0),
                new ShadowVibrator.PrimitiveEffect(LOW_TICK, 0.9f, 108));
        assertEquals(achievement, vibrator.getPrimitiveSegmentsInPrimitiveEffects());

        // An invalid map disarms the module.
        module.prepareInteraction(patterns(pulses(0.5, 0)));
        module.playInteractionAchievement(true);
        module.playInteractionGesture("contact", true, SystemClock.uptimeMillis(), 80);
        assertEquals(achievement, vibrator.getPrimitiveSegmentsInPrimitiveEffects());
    }

    @Test
    public void aBasicDeviceGivesViewFeedbackAndAnUnlistedOneNothing() {
        // On this profile the tick comes out as CLOCK_TICK view feedback on the decor view once
        // the main looper runs, and the vibrator gets no primitives.
        QDInteractionHapticsModule module = onDevice("samsung", "SM-A546B");
        module.prepareInteraction(patterns(pulses(0.5, 0, 0.9, 120)));
        module.playInteractionGesture("contact", false, SystemClock.uptimeMillis(), 80);
        ShadowLooper.idleMainLooper();
        assertEquals(HapticFeedbackConstants.CLOCK_TICK,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        assertTrue(vibrator.getPrimitiveSegmentsInPrimitiveEffects().isEmpty());

        // On the unlisted profile, 200 ms of idling lets any delayed tick run, yet the view's last
        // feedback and the empty primitive list still match what the previous profile left.
        QDInteractionHapticsModule unlisted = onDevice("robolectric", "robolectric");
        unlisted.prepareInteraction(patterns(pulses(0.5, 0, 0.9, 120)));
        unlisted.playInteractionAchievement(true);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(HapticFeedbackConstants.CLOCK_TICK,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        assertTrue(vibrator.getPrimitiveSegmentsInPrimitiveEffects().isEmpty());
    }

    @Test
    public void touchSlopIsGivenInDp() {
        QDInteractionHapticsModule module = onDevice("Google", "Pixel 8");
        float density = app.getResources().getDisplayMetrics().density;
        // The slop comes back in dp, as the scaled pixel slop divided by density, so 24 px at
        // density 3 would give 8.
        assertEquals(ViewConfiguration.get(app).getScaledTouchSlop() / density, module.getConstants().get("touchSlop"));
    }
}
