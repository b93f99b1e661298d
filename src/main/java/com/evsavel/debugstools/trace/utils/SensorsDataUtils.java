/*
 * JSON helpers of the event tracking.
 */
package com.evsavel.debugstools.trace.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SensorsDataUtils {
    /** Copies every entry of source into dest, replacing entries of the same key; a null source copies nothing. */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) throws JSONException {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dest.put(key, source.get(key));
        }
    }
}
