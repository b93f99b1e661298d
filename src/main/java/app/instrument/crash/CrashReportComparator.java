/*
 * Comparator for InstrumentData in InstrumentData's own order, newest first.
 */
package app.instrument.crash;

import com.facebook.internal.instrument.InstrumentData;

import java.util.Comparator;

public final class CrashReportComparator implements Comparator {
    public CrashReportComparator() {}

    // orders instrument data by InstrumentData.compareTo
    @Override
    public final int compare(Object first, Object second) {
        // Both arguments are cast to InstrumentData, so sorting a collection that holds anything
        // else throws a ClassCastException.
        return ((InstrumentData) first).compareTo((InstrumentData) second);
    }

    // the argument is ignored
    public CrashReportComparator(int unused) {}
}
