/*
 * Checks three small modules through a BridgeStandIn: the constants AppMarketConfig exposes, the
 * answers ChannelModule gives, and the events that RNMessageBridgeModule's static senders emit.
 * Constants and channel answers are read straight from the module or from its promises. Emitted
 * events are read back from the bridge by event name, first event first.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MarketChannelBridgeModulesTest {
    private BridgeStandIn bridge;

    @Before
    public void setUp() {
        bridge = new BridgeStandIn(RuntimeEnvironment.getApplication());
    }

    /**
     * The ja-rJP qualifier sets the test locale, which appears as the only entry of systemLocales,
     * while supportedLanguages stays fixed.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void appMarketConfigConstants() {
        Map<String, Object> constants = bridge.<AppMarketConfigModule>module("AppMarketConfig").getConstants();
        assertEquals("global", constants.get("market"));
        assertEquals("Play", constants.get("distribution"));
        assertEquals(List.of("stripe", "googlePay"), constants.get("supportedPayments"));
        assertEquals(List.of("en-US", "ja-JP", "ko-KR", "es-ES", "zh-TW", "zh-CN"), constants.get("supportedLanguages"));
        assertEquals(List.of("ja-JP"), constants.get("systemLocales"));
        assertEquals(true, constants.get("supportsLanguageSwitch"));
        // No deployment is configured, so CodePush stays off.
        assertEquals(false, constants.get("codePushEnabled"));
        // With CodePush off, the key and the server URL both come back as empty strings.
        assertEquals("", constants.get("codePushDeploymentKey"));
        assertEquals("", constants.get("codePushServerUrl"));
    }

    @Test
    public void channelIsPlay() {
        ChannelModule channel = bridge.module("ChannelModule");
        // Each query settles its own promise with a map: a boolean under result, or the channel
        // name under channel.
        JsPromise official = new JsPromise(), play = new JsPromise(), read = new JsPromise();
        channel.isOfficialChannel(official);
        channel.isPlayChannel(play);
        channel.readChannel(read);
        assertEquals(false, ((ReadableMap) official.value()).getBoolean("result"));
        assertEquals(true, ((ReadableMap) play.value()).getBoolean("result"));
        assertEquals("Play", ((ReadableMap) read.value()).getString("channel"));
    }

    @Test
    public void nativeMessagesReachJavaScript() {
        // The module is only created here; the static senders below run afterwards, and their
        // events are read from the bridge.
        bridge.module("RNMessageBridgeModule");
        Bundle extra = new Bundle();
        extra.putString("orderId", "A-17");
        // sendNativeMessage emits under NativeMessage, with the type as event_type and the
        // Bundle's entries as the extra_info map.
        RNMessageBridgeModule.sendNativeMessage("paid", extra);
        RNMessageBridgeModule.emit("ThemeChanged", null);

        ReadableMap message = (ReadableMap) bridge.events("NativeMessage").get(0);
        assertEquals("paid", message.getString("event_type"));
        assertEquals("A-17", message.getMap("extra_info").getString("orderId"));
        // emit with a null payload still sends an event, and that event carries an empty map.
        ReadableMap theme = (ReadableMap) bridge.events("ThemeChanged").get(0);
        assertTrue(theme.toHashMap().isEmpty());
    }
}
