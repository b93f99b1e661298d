/*
 * Comparator for InstrumentData whose ordering comes entirely from CrashHandler.Companion.b
 * applied to the two arguments.
 */
package app.instrument.crash;

import com.facebook.internal.instrument.InstrumentData;
import com.facebook.internal.instrument.crashreport.CrashHandler;

import java.util.Comparator;

public final class CrashReportComparator implements Comparator {
    public CrashReportComparator() {}

    // orders instrument data through the crash handler's companion
    @Override
    public final int compare(Object first, Object second) {
        // Both arguments are cast to InstrumentData, so sorting a collection that holds anything
        // else throws a ClassCastException.
        return ((CrashHandler.Companion) null).b((InstrumentData) first, (InstrumentData) second);
    }

    // the argument is ignored
    public CrashReportComparator(int unused) {}
}
