/*
 * Contract for receiving decision data and event names and for controlling decision updates, as
 * used by DecideMessages.
 */
package com.evsavel.debugstools.trace;

import org.json.JSONArray;

public interface VTrack {
    void setDecisionEvent(String decisionItem);

    void setDecisions(JSONArray decisions);

    void clearDecisions();

    void removeDecision(String variableId);

    void startUpdates();
}
