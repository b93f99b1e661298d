/*
 * FilenameFilter that accepts a name exactly when InstrumentUtility.a returns true for the given
 * directory and file name; it holds no state.
 */
package app.instrument.callbacks;

import com.facebook.internal.instrument.InstrumentUtility;

import java.io.File;
import java.io.FilenameFilter;

public final class InstrumentFileFilterA implements FilenameFilter {
    public InstrumentFileFilterA() {}

    @Override
    public final boolean accept(File file, String name) {
        return InstrumentUtility.a(file, name);
    }

    // the argument is ignored
    public InstrumentFileFilterA(int unused) {}
}
