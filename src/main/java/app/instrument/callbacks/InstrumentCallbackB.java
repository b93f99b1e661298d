/*
 * FeatureManager callback that passes the boolean it receives straight to InstrumentManager.b; it
 * holds no state, so either constructor works.
 */
package app.instrument.callbacks;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.InstrumentManager;

public final class InstrumentCallbackB implements FeatureManager.Callback {
    public InstrumentCallbackB() {}

    @Override
    public final void onCompleted(boolean enabled) {
        InstrumentManager.b(enabled);
    }

    // the argument is ignored
    public InstrumentCallbackB(int unused) {}
}
