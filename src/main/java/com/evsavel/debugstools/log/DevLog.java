/*
 * Wraps android.util.Log so messages reach logcat only while debugMode or loggingEnabled is true,
 * and separately appends timestamped entries to a file under SDKConfigs.LOG_DIR. Both flags are
 * static and shared by all callers, and either one being true enables every level.
 */
package com.evsavel.debugstools.log;

import android.util.Log;

import com.evsavel.debugstools.config.SDKConfigs;
import com.evsavel.debugstools.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class DevLog {
    public static boolean debugMode = false;
    /**
     * Switched through setLoggingEnabled; debugMode has no setter here and changes only by
     * assigning the field.
     */
    public static boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void debug(String tag, String msg){
        if (debugMode || loggingEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg){
        if (debugMode || loggingEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void verbose(String tag, String msg){
        if (debugMode || loggingEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void warn(String tag , String msg){
        if (debugMode || loggingEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void warnWithThrowable(String tag , String msg, Throwable throwable){
        if (debugMode || loggingEnabled) {
            Log.w(tag, msg, throwable);
        }
    }

    public static void error(String msg){
        if (debugMode || loggingEnabled) {
            // Logged with an empty tag, unlike the other levels.
            Log.e("", msg);
        }
    }

    public static void errorWithTag(String tag, String msg){
        if (debugMode || loggingEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void errorWithThrowable(String tag, String msg, Throwable throwable){
        if (debugMode || loggingEnabled) {
            Log.e(tag, msg, throwable);
        }
    }

    /**
     * 写入日志文件
     */
    public static void writeLogFile(String msg) {
        // File writing ignores both flags and runs on every call.
        try {
            String currentTime = DateUtils.formatDate(System.currentTimeMillis());

			// Opened in append mode, so all calls whose formatted date string matches write into
			// the same file.
			FileWriter fileWriter = new FileWriter(SDKConfigs.LOG_DIR+"log_"+currentTime+".log", true);

            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			// Each entry is a blank line, a header with the time to the second, the message, and a
			// final newline.
			bufferedWriter.newLine();
			String timeSubTitle = "======"
					+ DateUtils.formatDateTimeSecond(System.currentTimeMillis())
					+ "========\n";

			msg = timeSubTitle + msg;

			bufferedWriter.write(msg);
			bufferedWriter.newLine();

			bufferedWriter.close();
			fileWriter.close();

		} catch (Exception e) {
			// Any failure, such as a missing log directory, is printed and the entry is dropped.
			e.printStackTrace();
		}
    }
}
