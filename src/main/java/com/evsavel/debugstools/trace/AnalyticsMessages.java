/*
 * The queue of tracked events. Each event gets the common properties (type, time, project, app
 * package) and waits on a worker thread; once the queue holds the configured bulk size, or the
 * flush interval has passed, the events are posted as one JSON array to the configured server and
 * dropped when it accepts them. At most the configured cache size waits; the oldest go first.
 */
package com.evsavel.debugstools.trace;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.evsavel.debugstools.config.SDKConfigs;
import com.evsavel.debugstools.log.TraceLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsMessages {
    /**
     * The single instance for the process. The first call to getInstance creates it, and later
     * calls return that same instance whatever packageName they pass.
     */
    private static AnalyticsMessages instance;

    private final String packageName;
    /**
     * Only the worker thread touches this list, because enqueueEvent posts its work there and
     * flush runs there, so no lock is needed. Events are kept in arrival order with the oldest at
     * index 0.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    private final Handler worker;
    /**
     * One shared Runnable is kept so that removeCallbacks in flush can cancel a delayed flush that
     * was posted earlier with this same object.
     */
    private final Runnable flush = this::flush;
    /**
     * True while a delayed flush is waiting. It stops enqueueEvent from posting one more delayed
     * flush for every event.
     */
    private boolean flushPending;

    private AnalyticsMessages(String packageName) {
        this.packageName = packageName;
        HandlerThread thread = new HandlerThread("debugstools-analytics");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public static synchronized AnalyticsMessages getInstance(Context context, String packageName) {
        if (instance == null) {
            instance = new AnalyticsMessages(packageName);
        }
        return instance;
    }

    public void enqueueEvent(final String type, final JSONObject event) {
        // The common properties are written into the caller's event on the worker thread, after
        // this method has already returned.
        worker.post(() -> {
            try {
                event.put("type", type);
                event.put("time", System.currentTimeMillis());
                event.put("project", SDKConfigs.getProjectName());
                event.put("package", packageName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            queue.add(event);
            // With a cache size of 1000, the 1001st event drops the event at index 0. If the limit
            // is lowered while events are waiting, the loop drops several of the oldest events at
            // once.
            while (queue.size() > SDKConfigs.getMaxCacheSize()) {
                queue.remove(0);
            }
            TraceLog.trace("AnalyticsMessages", event.toString());
            // With a bulk size of 100, the 100th waiting event sends the whole queue right away.
            // Otherwise, the first event to arrive starts a single countdown of the flush
            // interval.
            if (queue.size() >= SDKConfigs.getFlushBulkSize()) {
                flush();
            } else if (!flushPending) {
                flushPending = true;
                worker.postDelayed(flush, SDKConfigs.getFlushInterval());
            }
        });
    }

    private void flush() {
        // A flush started by the bulk size cancels any delayed flush that is pending, so that a
        // second flush does not follow straight after it.
        worker.removeCallbacks(flush);
        flushPending = false;
        String server = SDKConfigs.getServerUrl();
        // With no server URL, events stay queued and no retry is scheduled. The next enqueueEvent
        // starts a new countdown.
        if (queue.isEmpty() || TextUtils.isEmpty(server)) {
            return;
        }
        List<JSONObject> sending = new ArrayList<>(queue);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONArray(sending).toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode blocks the worker thread until the server answers. Events enqueued
            // during that time wait in the worker's message queue.
            int status = connection.getResponseCode();
            connection.disconnect();
            // Only a 2xx status removes the events that were sent. On any other status, or on an
            // exception, they stay in the queue and are retried after the flush interval below.
            if (status >= 200 && status < 300) {
                queue.removeAll(sending);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        flushPending = true;
        worker.postDelayed(flush, SDKConfigs.getFlushInterval());
    }
}
