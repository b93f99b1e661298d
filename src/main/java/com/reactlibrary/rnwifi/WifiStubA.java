/*
 * Declares an empty final class with no fields or methods.
 */
package com.reactlibrary.rnwifi;

public final class WifiStubA {}
