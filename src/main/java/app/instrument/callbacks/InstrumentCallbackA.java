/*
 * FeatureManager callback that passes the boolean it receives straight to InstrumentManager.a; it
 * holds no state, so either constructor works.
 */
package app.instrument.callbacks;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.InstrumentManager;

public final class InstrumentCallbackA implements FeatureManager.Callback {
    public InstrumentCallbackA() {}

    @Override
    public final void onCompleted(boolean enabled) {
        InstrumentManager.a(enabled);
    }

    // the argument is ignored
    public InstrumentCallbackA(int unused) {}
}
