/*
 * Callback type passed to the native anti method; checkSecurity implements it to show a warning.
 */
package com.evsavel.sec.e;

public interface DebugCallback {
    void beInjectedDebug();
}
