/*
 * Sets up Sensors Data tracking and installs the default EventTraceConfig into EventTraceAgent.
 * initSdk derives the debug flag and server address through Utils and passes them to init. init
 * installs the config before checking the address, so events still reach the config's track
 * when the SDK could not be started. getAutoPackChannel reads a channel tag from the entry names
 * of the installed APK.
 */
package com.evsavel.trace.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evsavel.trace.utils.TraceLogger;
import com.evsavel.trace.utils.Utils;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SensorsDataHelper {

  public static final String TAG = "SensorsDataHelper";
  /**
   * Holds the context most recently passed to init.
   */
  public static Context context;

  // Reads the channel from the name of the first APK entry containing "topitchannel";
  // returns the part after the first '_', or the given default.
  public static String getAutoPackChannel(Context context, String appId) {
    String channelName = "";
    ZipFile zipfile = null;
    try {
      // sourceDir is the path of the installed base APK, opened here as a zip archive.
      String apkPath = context.getApplicationInfo().sourceDir;
      zipfile = new ZipFile(apkPath);
      Enumeration<? extends ZipEntry> entries = zipfile.entries();
      while (entries.hasMoreElements()) {
        String entryName = entries.nextElement().getName();
        // Entries are scanned in archive order and the first match wins; the text may appear
        // anywhere in the full entry path.
        if (entryName.contains("topitchannel")) {
          channelName = entryName;
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closed in finally so the archive is released even when reading throws.
      if (zipfile != null) {
        try {
          zipfile.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // For example, META-INF/topitchannel_abc_1 splits into three parts and yields abc_1; a name
    // without an underscore, or no match at all, returns appId.
    String[] arr = channelName.split("_");
    if (arr != null && arr.length >= 2) {
      return channelName.substring(arr[0].length() + 1);
    } else {
      return appId;
    }
  }

  public static void init(Context context, boolean isDebug, String SaServerApi) {
    SensorsDataHelper.context = context;
    try {
      // Created and installed before the address check, so EventTraceAgent stays configured even
      // when the SDK is not started.
      EventTraceConfig config = new EventTraceConfig(isDebug);
      EventTraceAgent.setConfig(config);
      if (!TextUtils.isEmpty(SaServerApi)) {
        // 初始化 SDK 配置, SA_SERVER_URL：数据接收的 URL。
        SAConfigOptions configOptions = new SAConfigOptions(SaServerApi);
        int eventTypeList = SensorsAnalyticsAutoTrackEventType.APP_START
            | SensorsAnalyticsAutoTrackEventType.APP_END
            | SensorsAnalyticsAutoTrackEventType.APP_CLICK
            | SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN;

        // Sensors Data logging is turned on whatever the value of isDebug.
        configOptions.setAutoTrackEventType(eventTypeList)
          .enableLog(true);
        // 初始化并开启 SDK
        SensorsDataAPI.startWithConfigOptions(context, configOptions);
      } else {
        Log.e(TAG, "init SensorsDataHelper failed with SaServerApi null,reCheck if you have set 'SA_SERVER_API' in your project .BuildConfig.java!");
      }
    } catch (Throwable tr) {
      tr.printStackTrace();
      Log.e(TAG, tr.getMessage());
    }
  }

  public static void updateDebugState(Context context) {
    // A debuggable build or Utils.isDebugMode turns debug on; only the static flag changes and no
    // config is installed.
    EventTraceConfig.setDebug(Utils.isDebugBuild(context) || Utils.isDebugMode(context));
  }

  public static void initSdk(Context context) {
    boolean isDebug = Utils.isDebugBuild(context) || Utils.isDebugMode(context);
    String SaServerApi = Utils.getServerApi(context);
    // setConfig inside init sets the same logger flag again with the same value.
    TraceLogger.enabled = isDebug;
    SensorsDataHelper.init(context, isDebug, SaServerApi);
  }

  public static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
    // A null map, or a null or empty key or value, leaves the map unchanged.
    if (map != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
      map.put(key, value);
  }
}
