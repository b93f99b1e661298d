/*
 * Default ITraceConfig that adds no common properties. Its debug flag is static, so constructing
 * any instance or calling setDebug changes it for all instances and for EventTraceAgent's
 * fallback.
 */
package com.evsavel.trace.helper;

import android.content.Context;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Default trace config that forwards events to the Sensors Data SDK.
 */
public class EventTraceConfig implements ITraceConfig {
	public static boolean debug = false;

	public EventTraceConfig(boolean debug){
		EventTraceConfig.debug = debug;
	}

	public static boolean getDebug(){
		return debug;
	}

	public static void setDebug(boolean debug){
		EventTraceConfig.debug = debug;
	}

	@Override
	public  boolean isDebug() {
		return debug;
	}

	@Override
	public Map<String, Object> getCommonProperties(Context c) {
		// A fresh empty map on each call, so by default events carry only the timestamp and the
		// caller's properties.
		return new HashMap<>();
	}
	@Override
	public void track(Context ctx, String eventId, JSONObject properties) {
		try {
			SensorsDataAPI.sharedInstance(ctx).track(eventId, properties);
		}catch (Exception e){
			e.printStackTrace();
		}
	}



}
