/*
 * Wires the app into two monitoring SDKs, crash reporting through MonitorCrash and performance
 * monitoring through ApmInsight, in two phases. initMonitoring builds the MonitorCrash instance
 * from the builder field, sets several AppLog switches from the stored privacy decision, and
 * initialises ApmInsight and VLog. startMonitoring then writes the channel name into both
 * configurations and starts them. Both configurations read identifiers from AppLog through
 * dynamic-parameter callbacks, and crash custom data comes from the shared customData map.
 * initMonitoring must run first, because monitorCrash stays null until then and crash start and
 * custom error reports are silently skipped.
 */
package com.zenvivex.yourbox.opensdk.volcengine

import android.app.Application

import com.apm.applog.AppLog
import com.apm.insight.ExitType
import com.apm.insight.MonitorCrash
import com.apm.insight.Npth
import com.apm.insight.log.VLog
import com.bytedance.apm.agent.instrumentation.OkHttp3Instrumentation
import com.bytedance.apm.insight.ApmInsight
import com.bytedance.apm.insight.ApmInsightAgent
import com.bytedance.apm.insight.ApmInsightInitConfig
import com.bytedance.apm.insight.IDynamicParams
import com.zenvivex.yourbox.utils.AppUtils
import com.zenvivex.yourbox.utils.PrivacyUtils

import okhttp3.OkHttpClient

class VolcanoEngine(val context: Application) {

    private val appToken = "YOUR_APM_TOKEN"
    private val appId = "YOUR_APM_APP_ID"
    /**
     * The crash config's customData lambda returns this map instance itself, so entries added
     * later by setDeviceId are visible whenever that lambda is invoked.
     */
    private val customData: MutableMap<String, String> = mutableMapOf()

    /**
     * 初始化监控
     */
    fun initMonitoring() {
        OkHttp3Instrumentation.build(OkHttpClient.Builder())
        // monitorConfigBuilder is a property initialised at construction, so it is complete here;
        // it is built with autoStart(false), and startMonitoring later calls start() on this
        // instance.
        monitorCrash = MonitorCrash.init(context, monitorConfigBuilder.build())

        // One privacy decision feeds all of these AppLog switches, and it is read only here, so a
        // later change of agreement is not applied unless initMonitoring runs again.
        val privacyAgreed = PrivacyUtils.isPrivacyAgreed()
        AppLog.setPrivacyAgreed(privacyAgreed)
        AppLog.imeiEnabled = privacyAgreed
        AppLog.macEnabled = privacyAgreed
        AppLog.androidIdEnabled = privacyAgreed
        AppLog.operatorInfoEnabled = privacyAgreed
        Npth.getConfigManager().setDebugMode(true)
        ApmInsight.getInstance().init(context)
        VLog.init(context, 20)
    }

    // monitorCrash
    private var monitorCrash: MonitorCrash? = null

    private val monitorConfigBuilder = MonitorCrash.Config
        .app(appId)
        .token(appToken)
        .dynamicParams(object : MonitorCrash.Config.IDynamicParams {
            // The safe call makes the device id null whenever AppLog.getInstance(appId) returns null.
            override fun getDid(): String? {
                return AppLog.getInstance(appId)?.getDid()
            }

            override fun getUserId(): String? {
                return AppLog.getUserId()
            }
        })
        .customData { customData }
        .exitType(ExitType.EXCEPTION)
        .enableApmPlusLog(true)
        .autoStart(false)
        .debugMode(false)
        .pageViewTags(mapOf())

    /**
     * Kept as a builder rather than a built config so startMonitoring can add the channel before
     * calling build().
     */
    private val apmInsightConfigBuilder: ApmInsightInitConfig.Builder = ApmInsightInitConfig.builder()
        .aid(appId).token(appToken)
        .blockDetect(true)
        .seriousBlockDetect(true)// 开启严重卡顿上报
        .fpsMonitor(true)   //高频率率FPS监控开关
        .enableHybridMonitor(false)
        .memoryMonitor(true)
        .batteryMonitor(false)
        .cpuMonitor(true)
        .diskMonitor(true)
        .trafficMonitor(false)
        .operateMonitor(true)
        .startMonitor(true)
        .pageMonitor(true)
        .netMonitor(true)
        .debugMode(false)
        .enableLogRecovery(true)
        .enableAPMPlusLocalLog(true)
        .setDynamicParams(object : IDynamicParams {
            override fun getSsid(): String? {
                return AppLog.getInstance(appId)?.getSsid()
            }

            override fun getDid(): String? {
                return AppLog.getInstance(appId)?.getDid()
            }

            override fun getUserId(): String? {
                return AppLog.getUserId()
            }

            override fun getUserUniqueID(): String? {
                return AppLog.getInstance(appId)?.getUserUniqueID()
            }

            override fun getAbSdkVersion(): String? {
                return AppLog.getInstance(appId)?.getAbSdkVersion()
            }
        })

    /**
     * 开始监控
     */
    fun startMonitoring() {
        val channelName = AppUtils.getChannelName(context)
        // If initMonitoring has not run, crash monitoring is not started here, but ApmInsight
        // below still starts.
        monitorCrash?.let {
            // The channel is written into the live config before start() so that reports sent
            // after starting carry it.
            it.config().channel = channelName
            it.start()
        }
        apmInsightConfigBuilder.channel(channelName)
        ApmInsight.getInstance().start(apmInsightConfigBuilder.build())
    }

    /**
     * 上报自定义错误
     */
    fun reportCustomError(
        type: String, message: String, customParams: HashMap<String, String>
    ) {
        // The exception is created here, so its stack trace points at this method and not at the
        // original error site.
        val exception = RuntimeException(message)
        monitorCrash?.reportCustomErr(message, type, exception, customParams)
    }

    /**
     * 上报埋点事件
     */
    fun reportEvent(
        event: String,
        dimensions: Map<String, String>, metrics: Map<String, Double>
    ) {
        // Goes straight to ApmInsightAgent and does not depend on monitorCrash being initialised.
        ApmInsightAgent.monitorEvent(event, dimensions, metrics)
    }

    /**
     * 设置设备ID, 作为崩溃上报的自定义数据
     */
    fun setDeviceId(deviceId: String) {
        customData["deviceId"] = deviceId
        // Registers the provider on the builder again; the map was already updated by the previous
        // line.
        monitorConfigBuilder.customData { customData }
    }

    /**
     * 设置用户ID, 随性能与埋点数据上报
     */
    fun setUserId(userId: String?) {
        AppLog.setUserUniqueID(userId)
    }

    /**
     * 修改异常的上报间隔，单位秒
     */
    fun setReportInterval(sec: Double) {
        println("Android not support modify report interval!!")
        // npth android没有提供修改上报间隔的接口
    }

    /**
     * 修改埋点上报间隔
     */
    fun setAppLogInterval(sec: String?) {
        if (!sec.isNullOrEmpty()) {
            // toLong() throws NumberFormatException on non-numeric text such as "5s", while "30"
            // becomes 30L; null or empty input leaves the interval unchanged.
            AppLog.setEventUploadInterval(sec.toLong())
        }
    }
}
