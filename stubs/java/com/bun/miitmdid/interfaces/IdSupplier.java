/*
 * Stand-in for the MSA OAID SDK's identifier supplier (the SDK is served by no registry).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
