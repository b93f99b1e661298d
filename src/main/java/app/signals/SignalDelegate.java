/*
 * SignalHandler that forwards each received Signal to AgentPremain.a; it holds no state, so either
 * constructor works.
 */
package app.signals;

import kotlinx.coroutines.debug.AgentPremain;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalDelegate implements SignalHandler {
    public SignalDelegate() {}

    @Override
    public final void handle(Signal signal) {
        AgentPremain.a(signal);
    }

    // the argument is ignored
    public SignalDelegate(int unused) {}
}
