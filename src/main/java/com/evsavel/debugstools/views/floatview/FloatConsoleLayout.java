/*
 * The console window of the debug tools: the trace log lines, appended as they come, in a
 * scrolling text over the lower third of the screen; its text can be saved to a log file.
 */
package com.evsavel.debugstools.views.floatview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsavel.debugstools.config.SDKConfigs;
import com.evsavel.debugstools.log.DevLog;
import com.evsavel.debugstools.views.floatview.base.AbstractFloatLayout;
import com.evsavel.debugstools.views.floatview.base.FloatViewBuilder;

import java.io.File;
import java.util.List;

public class FloatConsoleLayout extends AbstractFloatLayout {
    public static final String TAG = "FloatConsoleLayout";
    private TextView logView;
    private ScrollView scrollView;
    /** How many lines of the trace log are shown; the log starting over shows it anew. */
    private int shownLines;

    public FloatConsoleLayout(Context context, FloatViewBuilder builder) {
        super(context, builder);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public View createContentView() {
        scrollView = new ScrollView(getContext());
        // ARGB colour: black with alpha 0xCC, about 80 percent opaque, so the app below shows
        // through faintly.
        scrollView.setBackgroundColor(0xCC000000);
        logView = new TextView(getContext());
        logView.setTextColor(Color.WHITE);
        logView.setTextSize(10.0f);
        scrollView.addView(logView);
        return scrollView;
    }

    @Override
    public void setupViews() {
        // Builds new window parameters each time it is called. FloatViewBuilder.addLayout calls it
        // before show, and show uses these parameters.
        windowParams = new WindowManager.LayoutParams();
        // From API 26 onward, apps must use TYPE_APPLICATION_OVERLAY, and older releases use
        // TYPE_SYSTEM_ALERT. Both need the draw-over-other-apps permission.
        windowParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so the keyboard and the back key still go to the app below. Not
        // touch-modal, so touches outside the window pass through to that app.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Uses the screen height at setup time, for example 2400 px gives 800 px. It is not
        // recomputed after a rotation.
        windowParams.height = getResources().getDisplayMetrics().heightPixels / 3;
    }

    public void appendLogLines(List<String> lines) {
        // The list holds the whole trace log, so a list shorter than what is shown means the log
        // started over. The view is then cleared and the whole list is shown again.
        if (lines.size() < shownLines) {
            logView.setText("");
            shownLines = 0;
        }
        // Only the lines past shownLines are added. For example, with 10 lines shown and a list of
        // 15, items 10 to 14 are appended. append adds no separator, so each line must carry its
        // own line break.
        for (int i = shownLines; i < lines.size(); i++) {
            logView.append(lines.get(i));
        }
        shownLines = lines.size();
        // The scroll is posted so that it runs after the TextView has laid out the new text.
        // Scrolling right away would stop short of the last line.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    public String getLogText() {
        return logView.getText().toString();
    }

    public void writeLogToFile(String text) {
        // Creates the log folder and its parents if they are missing, before DevLog writes the
        // file.
        new File(SDKConfigs.LOG_DIR).mkdirs();
        DevLog.writeLogFile(text);
    }
}
