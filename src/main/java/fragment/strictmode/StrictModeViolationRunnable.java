/*
 * Captures a name and a Violation so that the death penalty of FragmentStrictMode can be carried
 * out later, on whatever thread runs this Runnable: it logs the violation and throws it.
 */
package fragment.strictmode;

import android.util.Log;

import androidx.fragment.app.strictmode.Violation;

public final class StrictModeViolationRunnable implements Runnable {
    public final String name;
    public final Violation violation;

    public StrictModeViolationRunnable(String name, Violation violation) {
        this.name = name;
        this.violation = violation;
    }

    @Override
    public final void run() {
        Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + this.name, this.violation);
        throw this.violation;
    }
}
