/*
 * The decoder of the security code's hidden strings. By rule this checkout holds no working
 * decoder: decryptStringFromHex exists so that its callers compile, and decodes nothing.
 */
package com.evsavel.sec.e;

public class HexCipher {
    public static String decryptStringFromHex(String hex) {
        return "";
    }
}
