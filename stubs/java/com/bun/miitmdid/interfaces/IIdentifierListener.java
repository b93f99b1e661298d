/*
 * Stand-in for the MSA OAID SDK's callback (the SDK is served by no registry): it hands over
 * whether the device supports the identifiers, and their supplier.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
