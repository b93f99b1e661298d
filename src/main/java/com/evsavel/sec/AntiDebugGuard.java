/*
 * Wraps the native "sec" library for two jobs: converting hex strings to and from the native
 * cipher's format, and stopping the process when hooking or debugging is found. Encryption runs
 * hex, then bytes, then Base64, then the native call. Decryption reverses this and ends in
 * uppercase hex, so a round trip returns uppercase hex. checkSecurity exits on an empty native b()
 * result or an injected stack, and otherwise registers a native callback that only warns. Every
 * crypto wrapper catches any Throwable and returns "" instead.
 */
package com.evsavel.sec;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evsavel.sec.e.DebugCallback;
import com.evsavel.sec.e.NativeCrypto;

public class AntiDebugGuard {
    private final static String TAG = "A";

    /**
     * Matched by exact class name against each stack frame in isInject; KEY_XPOSED is matched
     * against a frame's class and method name.
     */
    private static String KEY_SUBSTRATE = "com.saurik.substrate.MS$2";
    private static String KEY_XPOSED = "de.robv.android.xposed.XposedBridge.main";

    static {
        // Runs in the static initializer so the native methods of NativeCrypto are bound before
        // any method here can call them.
        System.loadLibrary("sec");
    }

    public interface IAntiDebugCallback {
        void beInjectedDebug();
    }

    public static String encrypt(Context context, String v) {
        try {
            // The Context is not used. Example: "0aFF" becomes bytes {0x0A, 0xFF}, then Base64
            // "Cv8=", before it reaches bs.
            return NativeCrypto.bs(Base64.encodeToString(hex2byte(v), Base64.NO_WRAP));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decrypt(Context context, String v) {
        try {
            // Same steps as encrypt in reverse order; any failure, including invalid Base64
            // returned by as, yields "".
            return byte2hex(Base64.decode(NativeCrypto.as(v), Base64.NO_WRAP));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String byte2hex(byte[] buf) {
        StringBuffer sb = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps negative bytes into 0–255, so (byte)-1 gives "ff" and not
            // "ffffffff". Single digits get a leading zero so that every byte takes exactly two
            // characters.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }

    public static void checkSecurity(final Context context) {
        // An empty native b() result ends the process before the stack check runs.
        if (TextUtils.isEmpty(NativeCrypto.b())) {
            System.exit(-1);
        }
        if (isInject()) {
            SecurityToast.toastAnti(context);
            System.exit(-1);
        }
        // Reached only when no injection was found; later native reports through this callback
        // show a warning but do not exit.
        NativeCrypto.anti(new DebugCallback() {
            @Override
            public void beInjectedDebug() {
                SecurityToast.toastAnti(context);
            }
        });
    }

    public static void verifyKey() {
        // Same exit-on-empty rule as checkSecurity, but using the native e() result.
        if (TextUtils.isEmpty(NativeCrypto.e())) {
            System.exit(-1);
        }
    }

    private static byte[] hex2byte(String hex) {
        // Null or one-character input gives an empty array. With an odd length the last character
        // is dropped, so "abc" yields the single byte 0xAB. A non-hex pair throws
        // NumberFormatException, which the public callers catch.
        if (hex == null || hex.length() < 2) {
            return new byte[0];
        }
        hex = hex.toLowerCase();
        final byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 0xff);
        }
        return b;
    }

    public static void setDebug(boolean isDebug) {
        NativeCrypto.setDebugFlag(isDebug);
    }

    // Inspects the current call stack: a second ZygoteInit frame or a Substrate/Xposed frame means hooking.
    public static boolean isInject() {
        try {
            // Throwing and catching here captures the current call stack for inspection.
            throw new java.lang.Exception("");
        } catch (Exception e) {
            int check = 0;

            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                // A normal app process has one ZygoteInit frame; a second one counts as injection.
                if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                    check++;
                    if (check == 2) {
                        return true;
                    }
                }
                if (stackTraceElement.getClassName().equals(KEY_SUBSTRATE)
                        || (stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()).equals(KEY_XPOSED)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String encryptParams(Context context, String v, String a, String dtArray, String plt) {
        try {
            // Same pipeline as encrypt; a, dtArray and plt pass unchanged to the native bsk.
            return NativeCrypto.bsk(Base64.encodeToString(hex2byte(v), Base64.NO_WRAP), a, dtArray, plt);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decryptParams(Context context, String v, String a, String dtArray, String plt) {
        try {
            // Inverse of encryptParams, using the same three extra strings.
            return byte2hex(Base64.decode(NativeCrypto.ask(v, a, dtArray, plt), Base64.NO_WRAP));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
