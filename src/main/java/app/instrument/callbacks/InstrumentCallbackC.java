/*
 * FeatureManager callback that passes the boolean it receives straight to InstrumentManager.c; it
 * holds no state, so either constructor works.
 */
package app.instrument.callbacks;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.InstrumentManager;

public final class InstrumentCallbackC implements FeatureManager.Callback {
    public InstrumentCallbackC() {}

    @Override
    public final void onCompleted(boolean enabled) {
        InstrumentManager.c(enabled);
    }

    // the argument is ignored
    public InstrumentCallbackC(int unused) {}
}
