/*
 * Empty final class with no members, holding no state or behavior.
 */
package com.zenvivex.yourbox.utils;

public final class UtilsMarker {
}
