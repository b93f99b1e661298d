/*
 * Contract EventTraceAgent uses to get common properties, deliver events and read debug state.
 */
package com.evsavel.trace.helper;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public interface ITraceConfig {
  Map<String, Object> getCommonProperties(Context c);

  void track(Context ctx, String eventId, JSONObject properties);

  boolean isDebug();
}
