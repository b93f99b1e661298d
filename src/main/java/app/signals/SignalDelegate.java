/*
 * SignalHandler that dumps the running coroutines on each received Signal, as the coroutines debug
 * agent does; it holds no state, so either constructor works.
 */
package app.signals;

import kotlinx.coroutines.debug.DebugProbes;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalDelegate implements SignalHandler {
    public SignalDelegate() {}

    @Override
    public final void handle(Signal signal) {
        // What the coroutines debug agent does on SIGTRAP: dump the coroutines while probes are on.
        if (DebugProbes.INSTANCE.isInstalled()) {
            DebugProbes.INSTANCE.dumpCoroutines(System.out);
        } else {
            System.out.println("Cannot perform coroutines dump, debug probes are disabled");
        }
    }

    // the argument is ignored
    public SignalDelegate(int unused) {}
}
