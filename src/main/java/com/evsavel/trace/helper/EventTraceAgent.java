/*
 * Builds analytics events as JSON and hands them to the ITraceConfig held in the shared static
 * config. trackEvent starts with a timestamp and the config's common properties. It then adds the
 * caller's entries, skipping empty keys and null values, and passes the result to the config's
 * track. Until setConfig receives a non-null config, every event is dropped and an error is
 * logged.
 */
package com.evsavel.trace.helper;

import android.content.Context;
import android.text.TextUtils;

import com.evsavel.trace.utils.TraceLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventTraceAgent {
	public static final String TAG = "EventTraceAgent";

	public static final String TIME_STAMP_KEY = "time_stamp";

	public static ITraceConfig config;

	public static boolean isDebugMode(){
		if (config != null){
			return config.isDebug();
		}
		// Falls back to EventTraceConfig's static flag, which updateDebugState may set before any
		// config exists.
		return EventTraceConfig.getDebug();
	}

	public static void setConfig(ITraceConfig config) {
		EventTraceAgent.config = config;
		if(config != null) {
			// Passing null clears the config but leaves the logger flag unchanged.
			TraceLogger.enabled = config.isDebug();
		}
	}

	public static void addCommonProperties(Context context, JSONObject properties){
		if (isConfigured()){
			try {
				// Written before the common properties, so a common property named time_stamp
				// replaces it.
				properties.put(TIME_STAMP_KEY, System.currentTimeMillis());
				Map<String, ? extends Object> map = config.getCommonProperties(context);
				map = config.getCommonProperties(context);
				for (Map.Entry<String, ?> entry : map.entrySet()){
					String key = entry.getKey();
					Object value = entry.getValue();
					if ((!TextUtils.isEmpty(key)) && (value != null)){
						properties.put(key, value);
					}
				}
			}catch (Exception e){
				// Properties already added stay in place, and trackEvent still sends the partial
				// object.
				e.printStackTrace();
			}
		}
	}

	public static boolean isConfigured(){
		if (config == null){
			TraceLogger.error(TAG, "No ITraceConfig was found!!!");
		}
		return (config != null);
	}

	public static JSONObject trackEvent(Context ctx, String eventId, Map<String, Object> map){
		JSONObject jsonObject = null;
		if ((!isConfigured()) || (TextUtils.isEmpty(eventId)) || (ctx == null)){
			return jsonObject;
		}
		try {
			jsonObject = new JSONObject();
			addCommonProperties(ctx, jsonObject);
			// Caller entries go last, so a caller key time_stamp, for example, overrides the
			// generated timestamp.
			if ((map != null) && (!map.isEmpty())){
				for (Map.Entry<String, Object> item : map.entrySet()){
					String key = item.getKey();
					Object value = item.getValue();
					if ((!TextUtils.isEmpty(key)) && (value != null)){
						jsonObject.put(key, value);
					}
				}
			}

			config.track(ctx, eventId, jsonObject);

			TraceLogger.debug(TAG, "onEvent: " + jsonObject.toString());
		}catch (Exception e){
			e.printStackTrace();
			// An exception from put or track makes the method return null, the same as rejected
			// input.
			return null;
		}
		return jsonObject;
	}
}
