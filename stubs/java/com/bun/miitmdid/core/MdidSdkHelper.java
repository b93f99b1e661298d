/*
 * Stand-in for the MSA OAID SDK (served by no registry), which asks the phone maker's identifier
 * service for the device's anonymous id. This host has no such service, so the stand-in plays a
 * device that supports it: the OAID is a random UUID made once for this device (the process) and
 * handed to the listener on every InitSdk.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    private static final String DEVICE_OAID = UUID.randomUUID().toString();

    /** Returns 0, the SDK's code for a call that went through. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return DEVICE_OAID;
            }
        });
        return 0;
    }
}
