/*
 * FilenameFilter that accepts the Facebook SDK's crash, crash shield and thread check report files
 * by name; it holds no state.
 */
package app.instrument.callbacks;

import com.facebook.internal.instrument.InstrumentUtility;

import java.io.File;
import java.io.FilenameFilter;

public final class InstrumentFileFilterC implements FilenameFilter {
    public InstrumentFileFilterC() {}

    @Override
    public final boolean accept(File file, String name) {
        // Crash, crash shield and thread check reports: <prefix><digits>.json
        return name.matches(String.format("^(%s|%s|%s)[0-9]+.json$", InstrumentUtility.CRASH_REPORT_PREFIX,
                InstrumentUtility.CRASH_SHIELD_PREFIX, InstrumentUtility.THREAD_CHECK_PREFIX));
    }

    // the argument is ignored
    public InstrumentFileFilterC(int unused) {}
}
