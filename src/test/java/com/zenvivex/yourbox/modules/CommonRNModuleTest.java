/*
 * Drives CommonRNModule through a BridgeStandIn inside Robolectric and checks each bridge method
 * by what it leaves behind: the value a JsPromise settles with, the activity the host started, a
 * toast, window and orientation state, sensor readings, or a static field the module sets. setUp
 * builds a new bridge, module and MainActivity for every test, and clears SpUtils' cached
 * preferences first. Methods that settle their promise synchronously go through the call helper.
 * Work the module queues on the main thread is flushed with ShadowLooper.idleMainLooper before it
 * is checked.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.WindowInsets;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.zenvivex.yourbox.MainActivity;
import com.zenvivex.yourbox.ViewHost;
import com.zenvivex.yourbox.WebActivity;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.host.ShadowProcessEnd;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SDKManager;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommonRNModuleTest {
    private Application app;
    private BridgeStandIn bridge;
    private CommonRNModule module;
    private MainActivity activity;

    @Before
    public void setUp() {
        // SpUtils.preferences is static and outlives a test, so clearing it stops a preferences
        // object tied to an earlier test's application from being reused.
        SpUtils.preferences = null;
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
        module = bridge.module("CommonRNModule");
        // Intents the module starts from its host activity, and the orientation and status bar it
        // changes, are read from this activity.
        activity = ViewHost.mainActivity(bridge);
    }

    /**
     * Runs one promise-taking method with a new JsPromise and reads its value straight away, so it
     * only fits methods that settle before they return; asynchronous ones are awaited instead.
     */
    private static Object call(java.util.function.Consumer<JsPromise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise.value();
    }

    @Test
    public void deviceIdAndNativeMap() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call(module::getAndroidId));

        // Storing resolves with an empty string, and reading a key that was never stored also
        // gives an empty string rather than a rejection.
        assertEquals("", call(p -> module.putNativeMap("token", "xyz", p)));
        assertEquals("xyz", call(p -> module.getNativeMap("token", p)));
        assertEquals("", call(p -> module.getNativeMap("missing", p)));
        // An empty key is refused by rejecting the promise.
        JsPromise emptyKey = new JsPromise();
        module.putNativeMap("", "v", emptyKey);
        assertTrue(emptyKey.isRejected());
    }

    @Test
    public void launchGaodeOpensTheAmapView() {
        JsPromise promise = new JsPromise();
        module.launchGaode(JavaOnlyMap.of("appname", "yourbox", "poiname", "Home", "lat", "31.2", "lon", "121.5", "dev", "0"), promise);
        assertEquals("", promise.value());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.autonavi.minimap", intent.getPackage());
        // Each map entry lands in the query in a fixed order, with appname sent as
        // sourceApplication.
        assertEquals("androidamap://viewMap?sourceApplication=yourbox&poiname=Home&lat=31.2&lon=121.5&dev=0", intent.getDataString());
    }

    @Test
    public void startAPPActivityOpensGoogleMapsOrShowsTheHint() {
        // With the target package not installed, the hint text is shown as a toast and no activity
        // is started.
        module.startAPPActivity("geo:31.2,121.5", "Install Google Maps");
        assertEquals("Install Google Maps", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Once the package manager knows the package, the same call starts a view intent bound to
        // that package, with the given URI as its data.
        shadowOf(app.getPackageManager()).installPackage(maps);
        module.startAPPActivity("geo:31.2,121.5", "Install Google Maps");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        assertEquals("geo:31.2,121.5", intent.getDataString());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void safeAreaSizeIsInDp() {
        // xxhdpi is density 3, so a window of about 1200 by 2400 px comes back near 400 by 800 dp;
        // each assertion allows 1 dp either way.
        ReadableMap size = module.getSafeAreaSize();
        assertEquals(400, size.getDouble("width"), 1);
        assertEquals(800, size.getDouble("height"), 1);
    }

    @Test
    public void orientationLocks() {
        module.lockToPortrait();
        // The looper is idled after each call so that any work the module posted to the main
        // thread has run before the requested orientation is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        module.lockToLandscapeRight();
        ShadowLooper.idleMainLooper();
        // Locking to landscape right maps to reverse landscape, and unlocking returns to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        module.unlockToAllOrientations();
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void statusBarHidesAndShows() {
        module.setStatusBarVisible(false);
        ShadowLooper.idleMainLooper();
        System.out.println("REQ " + activity.getWindow().getInsetsController().getRequestedVisibleTypes());
        // The requested visible types form a bit mask: hiding must clear the status-bar bit and
        // showing must set it again.
        assertFalse((activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
        module.setStatusBarVisible(true);
        ShadowLooper.idleMainLooper();
        assertTrue((activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
    }

    @Test
    public void tiltComesFromTheRotationVectorSensor() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);

        module.startDeviceTiltTracking();
        // The phone held upright: a quarter turn about the x axis.
        float half = (float) Math.sin(Math.PI / 4);
        // The values are x, y, z and w of a unit quaternion, with sin 45° and cos 45° sharing the
        // weight, so the turn angle is twice 45°. For this pose rawPitch is -π/2 while pitch and
        // roll read 0, so they are not the same value.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{half, 0, 0, half}).build());
        ReadableMap tilt = (ReadableMap) call(module::getCurrentDeviceTilt);
        assertEquals(0, tilt.getDouble("pitch"), 1e-3);
        assertEquals(0, tilt.getDouble("roll"), 1e-3);
        assertEquals(-Math.PI / 2, tilt.getDouble("rawPitch"), 1e-3);

        // After tracking stops, the identity rotation sent next changes nothing, and the last
        // reading of -π/2 is still reported.
        module.stopDeviceTiltTracking();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0, 0, 0, 1}).build());
        assertEquals(-Math.PI / 2, ((ReadableMap) call(module::getCurrentDeviceTilt)).getDouble("rawPitch"), 1e-3);
    }

    @Test
    public void privacyConsentAndDeviceCheck() {
        // Removing the stored consent flag makes checkPrivacy false until agreePrivacy writes it
        // back.
        SpUtils.remove(PrivacyUtils.AGREE_KEY);
        assertEquals(false, call(module::checkPrivacy));
        module.agreePrivacy();
        assertEquals(true, call(module::checkPrivacy));

        // ifCheck follows Build.MANUFACTURER: it resolves true with the first value set and false
        // with the second.
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals(true, call(module::ifCheck));
        ShadowBuild.setManufacturer("Google");
        assertEquals(false, call(module::ifCheck));
    }

    @Test
    public void exitAppEndsTheProcess() {
        // ShadowProcessEnd turns the kill into a thrown ProcessEnded, so the test survives it and
        // can check that the killed pid is this process.
        assertThrows(ShadowProcessEnd.ProcessEnded.class, module::exitApp);
        assertTrue(ShadowProcessEnd.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void enableBLEAsksToTurnBluetoothOn() {
        // With the adapter reported off, enableBLE starts a for-result request that carries
        // request code 97.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        module.enableBLE();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(97, request.requestCode);
    }

    @Test
    public void goToTimezoneSettingOpensDateSettings() {
        module.goToTimezoneSetting();
        // The date settings screen is started from the application rather than from the activity,
        // so the application's shadow is read.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void initSDKCreatesTheManagerOnlyFromMainActivity() {
        // SDKManager.instance is static, so it is cleared first; otherwise the null check below
        // would see an instance left by an earlier test.
        SDKManager.instance = null;
        // While a WebActivity is the resumed host, initSDK leaves SDKManager.instance null.
        Activity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        bridge.context.onHostResume(web);
        module.initSDK(new JsPromise());
        assertNull(SDKManager.instance);

        // Once MainActivity is resumed, the promise resolves with an empty string. The manager is
        // checked only after the main looper is idled, so any work posted there has run.
        bridge.context.onHostResume(activity);
        assertEquals("", call(module::initSDK));
        ShadowLooper.idleMainLooper();
        assertNotNull(SDKManager.instance);
    }

    @Test
    public void setSensorsServerUrlPointsTheAnalyticsSdkElsewhere() {
        // The SDK is started first with one project's URL; after the call, the shared instance
        // reports the other one.
        SensorsDataAPI.startWithConfigOptions(app, new SAConfigOptions("http://127.0.0.1:8106/sa?project=default"));
        module.setSensorsServerUrl("http://127.0.0.1:8106/sa?project=production");
        assertEquals("http://127.0.0.1:8106/sa?project=production", SensorsDataAPI.sharedInstance().getServerUrl());
    }
}
