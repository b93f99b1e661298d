/*
 * Captures a name and a Violation so that FragmentStrictMode.a can be called with them later, on
 * whatever thread runs this Runnable.
 */
package fragment.strictmode;

import androidx.fragment.app.strictmode.FragmentStrictMode;
import androidx.fragment.app.strictmode.Violation;

public final class StrictModeViolationRunnable implements Runnable {
    public final String name;
    public final Violation violation;

    public StrictModeViolationRunnable(String str, Violation violation) {
        this.name = str;
        this.violation = violation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FragmentStrictMode.a(this.name, this.violation);
        throw null;
    }
}
