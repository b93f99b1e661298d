package de.robv.android.xposed;

import java.util.function.BooleanSupplier;

/** A frame as the Xposed framework puts it at the bottom of a hooked app's stack. */
public final class XposedBridge {
    public static boolean main(BooleanSupplier call) {
        return call.getAsBoolean();
    }
}
