/*
 * Returns a new WifiNetworkSpecifier.Builder on every call, so each caller configures its own
 * independent builder.
 */
package com.reactlibrary.rnwifi;

import android.net.wifi.WifiNetworkSpecifier;

/**
 * Factory for WifiNetworkSpecifier.Builder.
 */
public final class WifiNetworkSpecifierFactory {
    public static WifiNetworkSpecifier.Builder createBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
