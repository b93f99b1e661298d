/*
 * Checks how MainApplication and MainActivity are set up at startup under Robolectric. It covers
 * the React packages the application lists, where the JavaScript bundle is loaded from, the call
 * timeout given to React Native's networking clients, the activity list kept by ActivityUtil, and
 * which CodePush deployment keys are accepted. Each test works on the application Robolectric
 * creates, and setUp first clears the static SpUtils.preferences field. Private framework members
 * are reached by reflection with setAccessible.
 */
package com.zenvivex.yourbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.network.CustomClientBuilder;
import com.facebook.react.modules.network.NetworkingModule;
import com.zenvivex.yourbox.configs.CodePushChannelConfig;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.utils.ActivityUtil;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private MainApplication app;

    @Before
    public void setUp() {
        // The field is static, so it outlives a single test in the same process and is cleared
        // here.
        SpUtils.preferences = null;
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void mainApplicationListsItsReactPackages() throws Exception {
        BridgeStandIn bridge = new BridgeStandIn(app);
        // The assertion message prints the whole list of names, so a missing module shows what was
        // listed instead.
        List<String> names = bridge.moduleNames(BridgeStandIn.packagesOf(app));
        assertTrue(names.toString(), names.containsAll(List.of("CodePush", "Networking", "FrescoModule")));
    }

    @Test
    public void bundleComesFromTheApkWhileCodePushIsOff() throws Exception {
        // getJSBundleFile is protected on ReactNativeHost, so it is looked up on that class and
        // invoked through reflection on the app's host.
        Method getJSBundleFile = ReactNativeHost.class.getDeclaredMethod("getJSBundleFile");
        getJSBundleFile.setAccessible(true);
        assertEquals("assets://index.android.bundle", getJSBundleFile.invoke(app.getReactNativeHost()));
    }

    @Test
    public void networkingClientsGetTheCallTimeout() throws Exception {
        // customClientBuilder is a private static field, hence field.get(null); applying it to a
        // fresh builder exposes the settings MainApplication installed.
        Field field = NetworkingModule.class.getDeclaredField("customClientBuilder");
        field.setAccessible(true);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ((CustomClientBuilder) field.get(null)).apply(builder);
        // callTimeoutMillis is in milliseconds while the constant is in seconds, so a constant of
        // 30 would have to yield 30000.
        assertEquals(MainApplication.CALL_TIMEOUT_SECONDS * 1000, builder.build().callTimeoutMillis());
    }

    @Test
    public void runningActivitiesAreTrackedForActivityUtil() {
        // Consent is recorded first; ConsentFlowTest shows that without it MainActivity finishes
        // and hands over to PrivacyActivity.
        PrivacyUtils.markPrivacyAgreed();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(controller.get(), ActivityUtil.INSTANCE.getTopAliveActivity());
        controller.pause().stop().destroy();
        assertFalse(ActivityUtil.INSTANCE.getActivityList().contains(controller.get()));

        // finishAllExceptRoot keeps the first activity, the root, and finishes those above it.
        ActivityUtil.INSTANCE.getActivityList().clear();
        MainActivity root = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity top = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called with false; the assertions only check which of the two activities ends up
        // finishing.
        ActivityUtil.INSTANCE.finishAllExceptRoot(false);
        assertFalse(root.isFinishing());
        assertTrue(top.isFinishing());
    }

    /**
     * Builds a three-part key whose middle part is the payload in URL-safe Base64 without line
     * breaks; the first and last parts are fixed text, so only the payload varies.
     */
    private static String key(String payload) {
        return "header." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP) + ".sig";
    }

    @Test
    public void codePushKeysMustNameThisAppAndTheAndroidPlatform() {
        // This build names no CodePush app, so a valid key names the empty app.
        assertTrue(CodePushChannelConfig.isDeploymentKeyValid(app, key("{\"app\":\"\",\"platform\":\"2\",\"type\":3}")));
        // Same empty app but a different platform value is refused, so app and platform must both
        // match.
        assertFalse(CodePushChannelConfig.isDeploymentKeyValid(app, key("{\"app\":\"\",\"platform\":\"1\",\"type\":3}")));
        assertFalse(CodePushChannelConfig.isDeploymentKeyValid(app, key("{\"app\":\"Other\",\"platform\":\"2\",\"type\":3}")));
        // A key with two dot-separated parts instead of three is refused.
        assertFalse(CodePushChannelConfig.isDeploymentKeyValid(app, "header.payload"));
        // Three parts, but the middle one is not Base64 text, so the key is refused.
        assertFalse(CodePushChannelConfig.isDeploymentKeyValid(app, "a.%%%.c"));
        // CodePush reports disabled for this app, which matches the asset bundle path expected in
        // the bundle test.
        assertFalse(CodePushChannelConfig.isCodePushEnabled(app));
    }
}
