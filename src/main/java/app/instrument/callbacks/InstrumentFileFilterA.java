/*
 * FilenameFilter that accepts the Facebook SDK's ANR report files by name; it holds no state.
 */
package app.instrument.callbacks;

import com.facebook.internal.instrument.InstrumentUtility;

import java.io.File;
import java.io.FilenameFilter;

public final class InstrumentFileFilterA implements FilenameFilter {
    public InstrumentFileFilterA() {}

    @Override
    public final boolean accept(File file, String name) {
        // ANR reports: anr_log_<digits>.json
        return name.matches(String.format("^%s[0-9]+.json$", InstrumentUtility.ANR_REPORT_PREFIX));
    }

    // the argument is ignored
    public InstrumentFileFilterA(int unused) {}
}
