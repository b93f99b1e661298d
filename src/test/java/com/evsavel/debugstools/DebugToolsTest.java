/*
 * Exercises the debugstools library inside the app. The ControllerService shows a floating button
 * and a console that follows TraceLog. The trace API uploads tracked events to a configured
 * server, and the restart service reopens the launch activity. Further tests cover the shake
 * settings store, the dialog helpers and three wrap-content layout managers. The controller is
 * driven by intents that carry an "action" extra, with the main looper idled after each intent so
 * that posted UI work runs before the assertions. Static fields in SDKConfigs are set per test,
 * and the upload test resets the two it changes in a finally block.
 */
package com.evsavel.debugstools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evsavel.debugstools.config.SDKConfigs;
import com.evsavel.debugstools.libs.DialogUtils;
import com.evsavel.debugstools.libs.ShakeStorageManager;
import com.evsavel.debugstools.log.TraceLog;
import com.evsavel.debugstools.services.ControllerService;
import com.evsavel.debugstools.services.RestartAppService;
import com.evsavel.debugstools.trace.TraceAPI;
import com.evsavel.debugstools.views.floatview.FloatConsoleLayout;
import com.evsavel.debugstools.views.floatview.base.AbstractFloatLayout;
import com.evsavel.debugstools.views.floatview.base.FloatViewBuilder;
import com.evsavel.debugstools.views.recycleviews.wrap.ExStaggeredGridLayoutManager;
import com.evsavel.debugstools.views.recycleviews.wrap.FullyGridLayoutManager;
import com.evsavel.debugstools.views.recycleviews.wrap.FullyLinearLayoutManager;
import com.sun.net.httpserver.HttpServer;
import com.zenvivex.yourbox.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one action to the service by hand, then idles the main looper for a second so posted
     * and slightly delayed UI work has run.
     */
    private static void act(ControllerService service, String action) {
        // The intent's action string and the "action" extra are what the service reads; flags are
        // 0 and the start id is 1.
        service.onStartCommand(new Intent("com.solo.debugstools.ControllerService").putExtra("action", action), 0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void touch(View view, int action) {
        // Down time and event time are both now, and the point (10, 10) lies inside the view; the
        // event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theControllerShowsTheButtonAndTheConsoleThatFollowsTheTraceLogAndSavesIt() throws Exception {
        // LOG_DIR points into the temp folder, so the saved log is the only file there, as
        // asserted later. Clearing TraceLog keeps events from other tests out of the console.
        SDKConfigs.LOG_DIR = temp.getRoot() + "/logs/";
        TraceLog.clear();
        // Creating the service must put it in the foreground, which Robolectric reports as a last
        // foreground notification.
        ControllerService service = Robolectric.buildService(ControllerService.class).create().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        act(service, "ACTION_SHOW_FLOAT_BTN_TAG");
        // getInstance(null) is expected to return the builder the service already filled, since
        // the button it hands back is attached.
        FloatViewBuilder builder = FloatViewBuilder.getInstance(null);
        AbstractFloatLayout button = builder.getLayout("FloatView");
        assertTrue(button.isAttachedToWindow());

        // A tap without the overlay allowed opens the system's overlay screen; with it allowed, it
        // asks the controller for the console.
        ShadowSettings.setCanDrawOverlays(false);
        // A down followed by an up counts as a tap.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        // Robolectric only records startService calls, so the requested intent is read here and
        // delivered to the service by hand below.
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(ControllerService.class.getName(), asked.getComponent().getClassName());
        assertEquals("ACTION_SHOW_CONSOLE_TAG", asked.getStringExtra("action"));

        service.onStartCommand(asked, 0, 2);
        // Tracing happens after the console is open; idling lets the console pick up the new
        // event.
        TraceLog.trace("test", "open_box");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FloatConsoleLayout console = (FloatConsoleLayout) builder.getLayout(FloatConsoleLayout.TAG);
        assertTrue(console.isAttachedToWindow());
        assertTrue(console.getLogText(), console.getLogText().contains("open_box"));

        // Saving writes exactly one file, and that file holds the traced event.
        act(service, "ACTION_SAVE_CURRENT_LOG_TAG");
        File[] logs = new File(SDKConfigs.LOG_DIR).listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("open_box"));

        // Each remaining action is checked by its effect: the events are cleared, then the console
        // and the button detach from the window.
        act(service, "ACTION_CLEAR_TRACE_LOG");
        assertTrue(TraceLog.getEvents().isEmpty());
        act(service, "ACTION_HIDE_CONSOLE_TAG");
        assertFalse(console.isAttachedToWindow());
        act(service, "ACTION_HIDE_FLOAT_BTN_TAG");
        assertFalse(button.isAttachedToWindow());
    }

    @Test
    public void trackedEventsReachTheConfiguredServerWithTheCommonProperties() throws Exception {
        // The server's handler thread fills the queue; poll waits up to ten seconds for the first
        // body.
        LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port on the loopback address; the URL below reads
        // it back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            SDKConfigs.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
            // A bulk size of 1 makes a single tracked event enough to trigger an upload.
            SDKConfigs.flushBulkSize = 1;
            TraceAPI.getInstance(app).track("open_box", new JSONObject().put("box", "7"));
            String upload = uploads.poll(10, TimeUnit.SECONDS);
            // The body is a JSON array of events, with the custom property "box" flattened into
            // the event beside the common fields.
            JSONObject event = new JSONArray(upload).getJSONObject(0);
            assertEquals("open_box", event.getString("event"));
            assertEquals("7", event.getString("box"));
            assertEquals("track", event.getString("type"));
            assertEquals(app.getPackageName(), event.getString("package"));
            assertTrue(event.getLong("time") > 0);
        } finally {
            // These fields are static, so they are set back to an empty URL and a bulk size of 100
            // for the tests that follow.
            SDKConfigs.serverUrl = "";
            SDKConfigs.flushBulkSize = 100;
            server.stop(0);
        }
    }

    @Test
    public void restartStartsTheLaunchActivity() {
        // start only queues the service; handling an intent (null here) is what starts
        // MainActivity as the launch activity.
        RestartAppService.start(app);
        assertEquals(RestartAppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(RestartAppService.class).create().get().onHandleIntent(null);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void shakeSettingsKeepAValidIndexAndTheToken() {
        ShakeStorageManager.setContext(app);
        // The config lists three environments, so indices 0 to 2 are valid.
        ShakeStorageManager.setConfig(true, 3, List.of("dev", "test", "prod"));
        ShakeStorageManager.setSelectedIndex(2);
        assertEquals(2, ShakeStorageManager.getSelectedIndex(0));
        // Index 5 is out of range; afterwards the getter returns 0, not the default of 1 passed to
        // it.
        ShakeStorageManager.setSelectedIndex(5);
        assertEquals(0, ShakeStorageManager.getSelectedIndex(1));
        ShakeStorageManager.setUserToken("token-9");
        assertEquals("token-9", ShakeStorageManager.getUserToken());
    }

    @Test
    public void dialogsShowAndCloseOnlyOnALiveActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("hi").create();
        DialogUtils.showDialog(activity, dialog);
        assertTrue(dialog.isShowing());
        DialogUtils.dismissDialog(activity, dialog);
        assertFalse(dialog.isShowing());
        // Once the activity is finishing, showDialog must leave the dialog hidden.
        activity.finish();
        DialogUtils.showDialog(activity, dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theWrapLayoutManagersMeasureAListToItsItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each manager lays out one column, so three items stack vertically.
        RecyclerView.LayoutManager[] managers = {new FullyLinearLayoutManager(activity),
                new FullyGridLayoutManager(activity, 1), new ExStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)};
        for (RecyclerView.LayoutManager manager : managers) {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(manager);
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    TextView item = new TextView(parent.getContext());
                    // Every item is a fixed 100 by 40 pixels.
                    item.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
                    return new RecyclerView.ViewHolder(item) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            // Height is AT_MOST 1000: a wrap-content manager measures to its items, 3 × 40 = 120,
            // instead of taking the full 1000.
            list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
            assertEquals(manager.getClass().getSimpleName(), 120, list.getMeasuredHeight());
        }
    }
}
