/*
 * Forwards decision data to one VTrack, with both methods synchronized on this object so that
 * calls from different threads reach it one at a time.
 */
package com.evsavel.debugstools.trace;

import org.json.JSONArray;

public class DecideMessages {
    public static final String TAG = "SA.DecideMessages";
    public final VTrack vtrack;

    public DecideMessages(VTrack vtrack) {
        this.vtrack = vtrack;
    }

    synchronized public void setDecisions(JSONArray decisions) {
        vtrack.setDecisions(decisions);
    }

    synchronized public void setDecisionEvent(String eventName) {
        vtrack.setDecisionEvent(eventName);
    }

}
