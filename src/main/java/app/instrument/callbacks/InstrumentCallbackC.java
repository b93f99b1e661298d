/*
 * FeatureManager callback that turns on the Facebook SDK's ANR reports when the feature is
 * enabled; it holds no state, so either constructor works.
 */
package app.instrument.callbacks;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.anrreport.ANRHandler;

public final class InstrumentCallbackC implements FeatureManager.Callback {
    public InstrumentCallbackC() {}

    @Override
    public final void onCompleted(boolean enabled) {
        if (enabled) {
            ANRHandler.enable();
        }
    }

    // the argument is ignored
    public InstrumentCallbackC(int unused) {}
}
