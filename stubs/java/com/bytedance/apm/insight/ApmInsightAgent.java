/*
 * Stand-in for the Volcengine APMPlus SDK's ApmInsightAgent (served by no registry here; its server
 * can't be had). It keeps each event it is given, so that a run can read them back; nothing is
 * sent.
 */
package com.bytedance.apm.insight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ApmInsightAgent {
    private static final List<Event> EVENTS = new ArrayList<>();

    public static synchronized void monitorEvent(String name, Map<String, String> dimensions, Map<String, Double> metrics) {
        EVENTS.add(new Event(name, dimensions, metrics));
    }

    public static synchronized List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(EVENTS));
    }

    public static final class Event {
        public final String name;
        public final Map<String, String> dimensions;
        public final Map<String, Double> metrics;

        Event(String name, Map<String, String> dimensions, Map<String, Double> metrics) {
            this.name = name;
            this.dimensions = dimensions;
            this.metrics = metrics;
        }
    }
}
