/*
 * Drives the APM bridge module after privacy agreement and PrivacyActivity.startVolcanoEngine,
 * then reads back what reached ApmInsightAgent, MonitorCrash, ApmInsight and AppLog: an event with
 * dimensions and metrics, a custom error, device and user IDs, the event upload interval and a
 * test crash.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.apm.applog.AppLog;
import com.apm.insight.MonitorCrash;
import com.bytedance.apm.insight.ApmInsight;
import com.bytedance.apm.insight.ApmInsightAgent;
import com.facebook.react.bridge.JavaOnlyMap;
import com.zenvivex.yourbox.PrivacyActivity;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RangersAPMModuleTest {
    @Test
    public void reportsReachTheAppsApmThroughItsVolcanoEngine() {
        // The static preferences are reset, so the privacy mark is written to fresh preferences.
        SpUtils.preferences = null;
        // Agreement is marked first, then start is called, and only then is the module created.
        PrivacyUtils.markPrivacyAgreed();
        PrivacyActivity.startVolcanoEngine();
        BridgeStandIn bridge = new BridgeStandIn(RuntimeEnvironment.getApplication());
        RangersAPMModule module = bridge.module("QDRangersAPMModule");

        module.onEvent("open_box", JavaOnlyMap.of("box", "blue"), JavaOnlyMap.of("ms", 120.0));
        // The last recorded event is read, so any events sent during start-up do not affect the
        // check.
        ApmInsightAgent.Event event = ApmInsightAgent.getEvents().get(ApmInsightAgent.getEvents().size() - 1);
        assertEquals("open_box", event.name);
        assertEquals(Map.of("box", "blue"), event.dimensions);
        assertEquals(Map.of("ms", 120.0), event.metrics);

        // The two maps merge into the error data, with the second winning on a shared key: "page"
        // becomes "shop" and "v" stays "1".
        module.reportRNError("boom", JavaOnlyMap.of("page", "home", "v", "1"), JavaOnlyMap.of("page", "shop"));
        MonitorCrash.CustomError error = MonitorCrash.latest().getCustomErrors().get(0);
        assertEquals("boom", error.message);
        assertEquals("RNError", error.type);
        assertEquals(Map.of("page", "shop", "v", "1"), error.data);

        module.setDeviceID("device-7");
        // An empty device ID leaves the earlier "device-7" in the crash monitor's custom data.
        module.setDeviceID("");
        assertEquals("device-7", MonitorCrash.latest().config().getCustomData().get("deviceId"));
        module.setRepeatTrackInterval(15);
        module.setUserID("user-30");
        assertEquals("user-30", ApmInsight.getInstance().getConfig().getDynamicParams().getUserUniqueID());
        assertEquals(0, AppLog.getEventUploadInterval());
        assertThrows(RuntimeException.class, module::testCrash);
    }
}
