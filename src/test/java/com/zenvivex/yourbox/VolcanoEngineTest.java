/*
 * Calls PrivacyActivity.startVolcanoEngine after consent is recorded. It then checks, through the
 * static state of the monitoring classes, that MonitorCrash and ApmInsight were both configured
 * and started with the expected app id, channel and token, with crash debug mode and the CPU
 * monitor on.
 */
package com.zenvivex.yourbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apm.applog.AppLog;
import com.apm.insight.MonitorCrash;
import com.apm.insight.Npth;
import com.bytedance.apm.insight.ApmInsight;
import com.bytedance.apm.insight.ApmInsightInitConfig;
import com.zenvivex.yourbox.utils.PrivacyUtils;
import com.zenvivex.yourbox.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolcanoEngineTest {
    @Test
    public void startVolcanoEngineSetsUpAndStartsBothMonitors() {
        SpUtils.preferences = null;
        // Consent is stored before the call, and AppLog is then expected to report it as agreed.
        PrivacyUtils.markPrivacyAgreed();

        PrivacyActivity.startVolcanoEngine();

        MonitorCrash crash = MonitorCrash.latest();
        assertTrue(crash.isStarted());
        assertEquals("YOUR_APM_APP_ID", crash.config().getAppId());
        assertEquals("guanwang", crash.config().channel);
        assertTrue(AppLog.isPrivacyAgreed());
        // Every device-identifier switch on AppLog is expected to be on after the startup call.
        assertTrue(AppLog.imeiEnabled && AppLog.macEnabled && AppLog.androidIdEnabled && AppLog.operatorInfoEnabled);
        assertTrue(Npth.getConfigManager().isDebugMode());

        ApmInsightInitConfig apm = ApmInsight.getInstance().getConfig();
        assertTrue(ApmInsight.getInstance().isInitialized());
        assertEquals("guanwang", apm.getChannel());
        assertEquals("YOUR_APM_TOKEN", apm.getToken());
        assertTrue(apm.isEnabled("cpuMonitor"));
    }
}
