/*
 * FilenameFilter that accepts a name exactly when InstrumentUtility.c returns true for the given
 * directory and file name; it holds no state.
 */
package app.instrument.callbacks;

import com.facebook.internal.instrument.InstrumentUtility;

import java.io.File;
import java.io.FilenameFilter;

public final class InstrumentFileFilterC implements FilenameFilter {
    public InstrumentFileFilterC() {}

    @Override
    public final boolean accept(File file, String name) {
        return InstrumentUtility.c(file, name);
    }

    // the argument is ignored
    public InstrumentFileFilterC(int unused) {}
}
