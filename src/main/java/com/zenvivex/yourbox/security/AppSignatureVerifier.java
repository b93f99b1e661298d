/*
 * Checks the app's own signing certificates against one fixed SHA-256 fingerprint.
 * hasValidSignature reads the installed package's signers, hashes each certificate, renders the
 * digest as uppercase hex and returns true on the first match. enforceSignature turns a false
 * result into a SecurityException. Any failure while reading or hashing counts as a mismatch.
 */
package com.zenvivex.yourbox.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class AppSignatureVerifier {

    /**
     * 64 uppercase hex characters, the form toHexString produces for a 32-byte SHA-256 digest.
     */
    private static final String EXPECTED_TAG =
            "091C6CEBCAB4BACFD7B87B718A0CB74D078A269EB37B4C4FE91B6A1AF66154E9";

    public static void enforceSignature(Context context) {
        if (!hasValidSignature(context)) {
            throw new SecurityException("Application signature verification failed");
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean hasValidSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From API 28 the signing info API is used; older versions read the deprecated
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                );
                if (pi.signingInfo == null) return false;
                // Only the current APK signers are checked, not earlier signers from key rotation.
                signatures = pi.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo pi = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES
                );
                signatures = pi.signatures;
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] expectedTag = EXPECTED_TAG.getBytes(StandardCharsets.US_ASCII);
            for (Signature signature : signatures) {
                byte[] actualTag = toHexString(
                        digest.digest(signature.toByteArray())
                ).getBytes(StandardCharsets.US_ASCII);
                // The hex texts are compared as ASCII bytes, so length and every character must
                // match.
                if (MessageDigest.isEqual(expectedTag, actualTag)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // A missing package, a null signer array or a digest error all end here with false.
            return false;
        }

        return false;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending; byte -1 becomes FF.
            builder.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return builder.toString();
    }
}
