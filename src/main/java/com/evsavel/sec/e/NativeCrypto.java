/*
 * Declares the JNI entry points that are bound once AntiDebugGuard loads the "sec" library. Only
 * setDebugFlag has a Java body: it turns the boolean into the int 1 or 0 that the native is method
 * expects.
 */
package com.evsavel.sec.e;

public class NativeCrypto {
    public static native void anti(DebugCallback debugCallback);

    public static native void d();

    public static native String as(String content);

    public static native String bs(String content);

    public static native String b();

    public static native String e();


    public static native void is(int isDebug);

    public static native String bsk(String content, String a, String dtArray, String plt);


    public static native String ask(String content, String a, String dtArray, String plt);


    public static void setDebugFlag(boolean isDebug) {
        is(isDebug ? 1 : 0);
    }


}
