/*
 * FeatureManager callback that turns on the Facebook SDK's crash report handlers when the feature
 * is enabled; it holds no state, so either constructor works.
 */
package app.instrument.callbacks;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.crashreport.CrashHandler;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;
import com.facebook.internal.instrument.threadcheck.ThreadCheckHandler;

public final class InstrumentCallbackA implements FeatureManager.Callback {
    public InstrumentCallbackA() {}

    @Override
    public final void onCompleted(boolean enabled) {
        // Crash reports; with them, crash shield and thread checks where those features are on.
        if (enabled) {
            CrashHandler.Companion.enable();
            if (FeatureManager.isEnabled(FeatureManager.Feature.CrashShield)) {
                ExceptionAnalyzer.enable();
                CrashShieldHandler.enable();
            }
            if (FeatureManager.isEnabled(FeatureManager.Feature.ThreadCheck)) {
                ThreadCheckHandler.enable();
            }
        }
    }

    // the argument is ignored
    public InstrumentCallbackA(int unused) {}
}
