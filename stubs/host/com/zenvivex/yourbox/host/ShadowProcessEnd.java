/*
 * Stand-in for the end of the app's own process: on a device Process.killProcess(myPid()) never
 * returns. The JVM host runs every test in one process, so here the end is an error thrown from
 * killProcess (ProcessEnded), and nothing after it in the app runs, as on a device.
 */
package com.zenvivex.yourbox.host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowProcessEnd extends ShadowProcess {
    public static final class ProcessEnded extends Error {
        ProcessEnded(int pid) {
            super("process " + pid + " ended");
        }
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        if (pid == myPid()) {
            throw new ProcessEnded(pid);
        }
    }
}
