/*
 * Entry point for event tracking: a lazily created singleton that reads server, flush and cache
 * settings from SDKConfigs and hands each event to AnalyticsMessages. The debug, auto-track and
 * event-filter checks return fixed answers, so no event is filtered out here.
 */
package com.evsavel.debugstools.trace;

import android.content.Context;

import com.evsavel.debugstools.config.SDKConfigs;
import com.evsavel.debugstools.trace.utils.SensorsDataUtils;

import org.json.JSONObject;

/**
 * 埋点SDK的入口
 */
public class TraceAPI {
    public static volatile TraceAPI instance;
    public Context context;
    public AnalyticsMessages analyticsMessages;

    public TraceAPI(Context context){
        this.context = context;
    }

    public static TraceAPI getInstance(Context context){
        // Uses double-checked creation, so only the context from the first call is kept and later
        // contexts are ignored.
        if (instance == null) {
            synchronized (TraceAPI.class) {
                if (instance == null) {
                    instance = new TraceAPI(context);
                }
            }
        }
        return instance;
    }

    public String getServerUrl(){
        return SDKConfigs.getServerUrl();
    }

    public int getFlushInterval(){
        return SDKConfigs.getFlushInterval();
    }

    public int getFlushBulkSize(){
        return SDKConfigs.getFlushBulkSize();
    }

    /**
     * 返回应用包名
     */
    public String getPackageName(){
        return context.getPackageName();
    }

    public int getMaxCacheSize(){
        return SDKConfigs.getMaxCacheSize();
    }

    public String getProjectName() {
        return SDKConfigs.getProjectName();
    }

    public boolean isDebugMode() {
        return false;
    }

    public boolean isAutoTrackEnabled() {
        return true;
    }

    public boolean isEventAllowed(String targetActivityName){
        return true;
    }

    public void track(String eventName, JSONObject properties){
        try {
            // Fetched with this package name on the first track call and reused afterwards.
            if(analyticsMessages == null) {
                analyticsMessages = AnalyticsMessages.getInstance(context, context.getPackageName());
            }

            JSONObject eventJSONObject = new JSONObject();
            eventJSONObject.put("event", eventName);
            // The event name goes in an "event" field and is combined with the properties through
            // mergeJSONObject, then queued as a "track" message. Any exception is printed and the
            // event is dropped.
            SensorsDataUtils.mergeJSONObject(properties,eventJSONObject);
            analyticsMessages.enqueueEvent("track",eventJSONObject);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
