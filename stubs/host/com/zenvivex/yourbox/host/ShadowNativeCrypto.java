/*
 * Plain stand-in for libsec.so, NativeCrypto's natives, which the project does not hold: the app's
 * integrity verdict, anti-debug monitor and cipher with hidden key material. They are not rebuilt
 * or imitated. The stand-in refuses: the integrity and key verdicts are empty (so the checks end
 * the app, as their code says), and the cipher returns nothing. It keeps the debug flag and the
 * anti-debug callback that the app hands it, and reports nothing to the callback.
 */
package com.zenvivex.yourbox.host;

import com.evsavel.sec.e.DebugCallback;
import com.evsavel.sec.e.NativeCrypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCrypto.class)
public class ShadowNativeCrypto {
    /** The flag last handed to is(): 1 debug, 0 not; -1 before any call. */
    public static int debugFlag = -1;
    public static DebugCallback antiDebugCallback;

    @Implementation
    protected static void anti(DebugCallback debugCallback) {
        antiDebugCallback = debugCallback;
    }

    @Implementation
    protected static void d() {
    }

    @Implementation
    protected static String as(String content) {
        return "";
    }

    @Implementation
    protected static String bs(String content) {
        return "";
    }

    @Implementation
    protected static String b() {
        return "";
    }

    @Implementation
    protected static String e() {
        return "";
    }

    @Implementation
    protected static void is(int isDebug) {
        debugFlag = isDebug;
    }

    @Implementation
    protected static String bsk(String content, String a, String dtArray, String plt) {
        return "";
    }

    @Implementation
    protected static String ask(String content, String a, String dtArray, String plt) {
        return "";
    }
}
