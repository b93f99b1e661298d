/*
 * FeatureManager callback that turns on the Facebook SDK's error reports when the feature is
 * enabled; it holds no state, so either constructor works.
 */
package app.instrument.callbacks;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.errorreport.ErrorReportHandler;

public final class InstrumentCallbackB implements FeatureManager.Callback {
    public InstrumentCallbackB() {}

    @Override
    public final void onCompleted(boolean enabled) {
        if (enabled) {
            ErrorReportHandler.enable();
        }
    }

    // the argument is ignored
    public InstrumentCallbackB(int unused) {}
}
