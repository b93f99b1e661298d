/*
 * Plays short touch haptics for gestures and achievements through one of three tiers chosen per
 * device: vibrator compositions, basic view feedback, or silence. prepareInteraction must run
 * first. It parses the pulse patterns sent from JavaScript, arms the module, and picks the tier
 * from resource allow-lists and primitive support. The play methods drop any request made while
 * the host is paused, the module is unarmed, the request is stale, or the touch-feedback setting
 * is off. Pause, stop and destroy disarm the module and call stopNow, whose generation bump and
 * callback purge keep already scheduled basic feedback from firing.
 */
package com.zenvivex.yourbox.modules;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class QDInteractionHapticsModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * FULL plays low-tick compositions on the vibrator, BASIC plays View haptic constants on the
     * window's decor view, and VISUAL_ONLY plays nothing.
     */
    public enum Tier { FULL, BASIC, VISUAL_ONLY }
    private static final String HOTSPOT_SUFFIX = "_hotspot";

    private final ReactApplicationContext context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bumped by stopNow; a delayed basic feedback that captured an older value skips itself.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private final Vibrator vibrator;

    /**
     * Starts silent and changes only in prepareInteraction, which chooses FULL only when vibrator
     * is non-null.
     */
    private volatile Tier tier = Tier.VISUAL_ONLY;
    /**
     * Cached system haptic-feedback setting, used only below API 33 and refreshed by the observer
     * and on resume.
     */
    private volatile boolean legacyTouchEnabled = false;
    private volatile boolean foreground = true;
    /**
     * True only between a successful prepareInteraction and the next pause, destroy or
     * stopInteraction, so after resuming the caller must prepare again.
     */
    private volatile boolean armed = false;
    private Map<String, Pulse[]> patterns = new HashMap<>();

    public QDInteractionHapticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) reactContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        reactContext.addLifecycleEventListener(this);
        // Below API 33 the module reads and watches the system setting itself; from API 33
        // allowed() does not consult it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            refreshTouchSetting();
            reactContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED), false, touchSettingObserver
            );
        }
    }

    @Override
    public String getName() {
        return "QDInteractionHapticsModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts the scaled slop from pixels to density-independent units, e.g. 24 px at density
        // 3.0 gives 8.
        constants.put("touchSlop", ViewConfiguration.get(context).getScaledTouchSlop() / density);
        return constants;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        stopNow();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.getContentResolver().unregisterContentObserver(touchSettingObserver);
        }
        context.removeLifecycleEventListener(this);
        super.onCatalystInstanceDestroy();
    }

    @Override public void onHostResume() {
        foreground = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) refreshTouchSetting();
    }

    @Override public void onHostPause() {
        foreground = false;
        armed = false;
        stopNow();
    }

    @Override public void onHostDestroy() {
        foreground = false;
        armed = false;
        stopNow();
    }

    @ReactMethod
    public void prepareInteraction(ReadableMap source) {
        // Ignored while backgrounded, so the module cannot be armed behind a paused host.
        if (!foreground) return;
        Map<String, Pulse[]> parsed = source == null ? null : parsePatterns(source);
        // An invalid pattern disarms and silences the module; the old patterns stay in the field
        // but cannot play while unarmed.
        if (parsed == null) {
            armed = false;
            tier = Tier.VISUAL_ONLY;
            return;
        }
        patterns = parsed;
        armed = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) refreshTouchSetting();
        // Read up front because BASIC is the fallback whenever any full-tier condition fails.
        boolean basicDevice = matches(R.array.interaction_haptics_basic_devices);
        // Full compositions only on listed devices whose vibrator supports the low tick primitive
        if (vibrator == null || !vibrator.hasVibrator() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || !matches(R.array.interaction_haptics_full_devices)) {
            tier = basicDevice ? Tier.BASIC : Tier.VISUAL_ONLY;
            return;
        }
        // Holds one flag for the single primitive queried; an empty result counts as unsupported.
        boolean[] supported = vibrator.arePrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_LOW_TICK);
        tier = supported.length > 0 && supported[0] ? Tier.FULL : basicDevice ? Tier.BASIC : Tier.VISUAL_ONLY;
    }

    @ReactMethod
    public void stopInteraction() {
        armed = false;
        stopNow();
    }

    @ReactMethod
    public void playInteractionGesture(String event, boolean hotspot, double sentAt, double exposureWindow) {
        // sentAt must use the uptime clock. The request plays only if it is finite, at most 20 ms
        // in the future and no older than a positive exposureWindow, e.g. sentAt 1000 with window
        // 80 plays at 1050 but not at 1100.
        double age = SystemClock.uptimeMillis() - sentAt;
        if (!foreground || !armed || !Double.isFinite(age) || !Double.isFinite(exposureWindow)
            || exposureWindow <= 0 || age < -20 || age > exposureWindow || !allowed()) return;
        if (tier == Tier.BASIC) {
            // The basic tier answers only contact events, with no delay, and performBasic rechecks
            // the same freshness window when the post runs.
            if ("contact".equals(event)) performBasic(HapticFeedbackConstants.CLOCK_TICK, 0, sentAt, exposureWindow);
            return;
        }
        if (tier != Tier.FULL || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !("contact".equals(event) || "stroke".equals(event))) return;
        // The key joins the event with _hotspot or _ordinary, which gives names that parsePatterns
        // requires.
        Pulse[] pulse = patterns.get(event + (hotspot ? HOTSPOT_SUFFIX : "_ordinary"));
        if (pulse == null) return;
        try {
            // A gesture is a single low tick at the first pulse's scale; a runtime failure from
            // the platform just drops it.
            vibrate(VibrationEffect.startComposition()
                .addPrimitive(VibrationEffect.Composition.PRIMITIVE_LOW_TICK, pulse[0].scale)
                .compose());
        } catch (RuntimeException ignored) {}
    }

    @ReactMethod
    public void playInteractionAchievement(boolean suppressAnticipation) {
        if (!foreground || !armed || !allowed()) return;
        Pulse[] pulse = patterns.get("achievement");
        if (pulse == null) return;
        if (tier == Tier.BASIC) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Basic achievement feedback waits for the second pulse's start time and passes -1
                // as sentAt, so performBasic skips the freshness check.
                performBasic(HapticFeedbackConstants.CONFIRM, pulse[1].startMs, -1, 0);
            }
            return;
        }
        if (tier != Tier.FULL || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || vibrator == null) return;
        try {
            VibrationEffect.Composition composition = VibrationEffect.startComposition();
            int seamDelay = pulse[1].startMs;
            if (!suppressAnticipation) {
                // With anticipation, a first tick plays at once and the second tick's delay is
                // reduced by that tick's length, so the second tick still starts at its logical
                // offset. For example, start 120 with a 12 ms tick gives a delay of 108. If the
                // length is unknown or longer than the offset, nothing plays.
                int[] durations = vibrator.getPrimitiveDurations(VibrationEffect.Composition.PRIMITIVE_LOW_TICK);
                if (durations.length == 0 || durations[0] <= 0 || durations[0] > seamDelay) return;
                composition.addPrimitive(VibrationEffect.Composition.PRIMITIVE_LOW_TICK, pulse[0].scale);
                seamDelay -= durations[0];
            }
            composition.addPrimitive(VibrationEffect.Composition.PRIMITIVE_LOW_TICK, pulse[1].scale, seamDelay);
            vibrate(composition.compose());
        } catch (RuntimeException ignored) {}
    }

    /**
     * One tick of a pattern: an amplitude scale in (0, 1] and a whole-millisecond start offset
     * measured from the first pulse.
     */
    public static final class Pulse {
        public final float scale;
        public final int startMs;

        public Pulse(float scale, int startMs) {
            this.scale = scale;
            this.startMs = startMs;
        }
    }

    private boolean allowed() {
        // From API 33 the cached setting is not consulted; below API 33 feedback stays off unless
        // the setting is non-zero.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || legacyTouchEnabled;
    }

    private boolean matches(int arrayId) {
        // Lowercases manufacturer:model and compares it with each trimmed, lowercased entry, so a
        // Maker X1 device matches an entry written as maker:x1.
        String current = (Build.MANUFACTURER + ":" + Build.MODEL).toLowerCase(Locale.ROOT);
        for (String item : context.getResources().getStringArray(arrayId)) {
            if (current.equals(item.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private Map<String, Pulse[]> parsePatterns(ReadableMap source) {
        HashMap<String, Pulse[]> result = new HashMap<>();
        try {
            // All five keys must be present. achievement needs exactly two pulses and the others
            // one, and a single bad pulse rejects the whole map.
            for (String name : new String[]{"contact_ordinary", "contact_hotspot", "stroke_ordinary", "stroke_hotspot", "achievement"}) {
                ReadableArray pulses = source.getArray(name);
                int expected = "achievement".equals(name) ? 2 : 1;
                if (pulses == null || pulses.size() != expected) return null;
                Pulse[] parsed = new Pulse[expected];
                for (int index = 0; index < expected; index++) {
                    ReadableMap pulse = pulses.getMap(index);
                    if (pulse == null || !"PRIMITIVE_LOW_TICK".equals(pulse.getString("primitive"))) return null;
                    double scale = pulse.getDouble("scale");
                    double start = pulse.getDouble("logicalStartMs");
                    if (!Double.isFinite(scale) || !Double.isFinite(start) || scale <= 0 || scale > 1
                        || start < 0 || start > Integer.MAX_VALUE || start != Math.floor(start)) return null;
                    parsed[index] = new Pulse((float) scale, (int) start);
                }
                // The first pulse must start at 0, and the second may not start before it.
                if (parsed[0].startMs != 0 || (expected == 2 && parsed[1].startMs < parsed[0].startMs)) return null;
                result.put(name, parsed);
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return result;
    }

    private void performBasic(int constant, long delay, double sentAt, double exposureWindow) {
        // Captured before posting, so a stopNow that runs its purge before this post lands still
        // cancels the post through the generation check.
        int expected = generation.get();
        main.postDelayed(() -> {
            // Every gate is checked again at run time, because a pause, disarm, tier change or
            // setting change may happen during the delay.
            if (generation.get() != expected || !foreground || !armed || tier != Tier.BASIC || !allowed()) return;
            // A negative sentAt marks achievement feedback, which has no freshness window.
            if (sentAt >= 0 && SystemClock.uptimeMillis() - sentAt > exposureWindow) return;
            Activity activity = getCurrentActivity();
            View view = activity == null ? null : activity.getWindow().getDecorView();
            if (view != null) view.performHapticFeedback(constant);
        }, delay);
    }

    private void vibrate(VibrationEffect effect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later mark the vibration as touch usage; older releases use sonification
            // audio attributes instead.
            vibrator.vibrate(effect, VibrationAttributesFactory.createBuilder()
                .setUsage(VibrationAttributes.USAGE_TOUCH)
                .build());
        } else {
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build();
            vibrator.vibrate(effect, attributes);
        }
    }

    private void stopNow() {
        generation.incrementAndGet();
        // Removes every pending post on this handler, including basic feedback that has not run
        // yet.
        main.removeCallbacksAndMessages(null);
        if (vibrator != null) vibrator.cancel();
    }

    private void refreshTouchSetting() {
        legacyTouchEnabled = Settings.System.getInt(
            context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0
        ) != 0;
    }

    /**
     * Runs on the main handler; when the setting turns off, any vibration in progress stops at
     * once.
     */
    private final ContentObserver touchSettingObserver = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) {
            refreshTouchSetting();
            if (!legacyTouchEnabled) stopNow();
        }
    };
}
