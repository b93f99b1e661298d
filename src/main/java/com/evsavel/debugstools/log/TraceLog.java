/*
 * Logs each traced message to logcat and keeps it in one static list, so a console can read every
 * event since the last clear.
 */
package com.evsavel.debugstools.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 埋点/Trace的日志
 */
public class TraceLog {
    /*********** 功能: 显示已触发的Trace  *****/
    public static List<String> events = new ArrayList<>();

    public static void clear(){
        events.clear();
    }

    public static void trace(String tag, String message){
        Log.i(tag, message);
        events.add(message + "\n");
    }

    public static String[] getEventsArray(){
        String[] temp = new String[events.size()];
        return events.toArray(temp);
    }

    /**
     * Returns the live list, so readers see later additions and clears.
     */
    public static List<String> getEvents(){
        return events;
    }
}
