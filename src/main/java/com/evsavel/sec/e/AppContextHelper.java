/*
 * Static helpers shared by the security code: reading an asset as text, looking up values by key,
 * holding a global Context, and showing a message on the main thread. The three lookup methods
 * accept the same twenty keys, two per group, such as "qa"/"qb" or "iv4xqtaesp"/"iv4xqtaeps". Each
 * returns "" for an unknown key. getDecryptedString decrypts an app string resource named after
 * the key, while getDefaultHex decrypts a fixed hex literal for that key. Both use HexCipher.
 */
package com.evsavel.sec.e;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evsavel.encrypt.R;

import java.io.InputStream;

public class AppContextHelper {
    /**
     * Null until setGlobalContext runs, which SecurityToast.delayedCheckDebug does.
     */
    private static Context sContext;

    public static String readAsset(Context context, String assetName) {
        try {
            AssetManager am = context.getResources().getAssets();
            // The listing only serves as a null check. It does not confirm that assetName exists,
            // so a missing asset throws and the catch returns null.
            String[] names = am.list("");
            if (null == names)
                return null;
            InputStream is = am.open(assetName);
            // The buffer is sized from available() and filled by a single read call. The bytes are
            // then decoded with the platform default charset.
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getCodeSuffix(Context context, String key) {
        // A switch on a null String throws NullPointerException. Keys with no case fall through to
        // "". The Context is not used.
        switch (key) {
            case "la":
                return "7665";
            case "lb":
                return "742E";
            case "qa":
                return "7464";
            case "qb":
                return "7727";
            case "ca":
                return "7464";
            case "cb":
                return "3520";
            case "aia":
                return "7464";
            case "aib":
                return "1210";
            case "iv4lfqaesa":
                return "7531";
            case "iv4lfqaesb":
                return "0416";
            case "iv4xqtaesp":
                return "7020";
            case "iv4xqtaeps":
                return "2D22";
            case "iv4caiaesa":
                return "7020";
            case "iv4caiaesb":
                return "7010";
            case "yba":
                return "7464";
            case "ybb":
                return "7336";
            case "iv4ybaesa":
                return "7020";
            case "iv4ybaesb":
                return "2061";
            case "iv4aiaesa":
                return "7020";
            case "iv4aiaesb":
                return "3523";
        }
        return "";
    }

    public static String getDecryptedString(Context context, String key) {
        // The iv4 keys go through the switch and the short keys through the if chain; both paths
        // return "" for anything else. A null key also throws NullPointerException here.
        switch (key) {
            case "iv4lfqaesa":
                // Each case reads the R.string entry whose name equals the key and passes its hex
                // text to HexCipher.
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4lfqaesa));
            case "iv4lfqaesb":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4lfqaesb));
            case "iv4xqtaesp":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4xqtaesp));
            case "iv4xqtaeps":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4xqtaeps));
            case "iv4caiaesa":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4caiaesa));
            case "iv4caiaesb":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4caiaesb));
            case "iv4ybaesa":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4ybaesa));
            case "iv4ybaesb":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4ybaesb));
            case "iv4aiaesa":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4aiaesa));
            case "iv4aiaesb":
                return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.iv4aiaesb));
        }
        if ("qa".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.qa));
        } else if ("qb".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.qb));
        } else if ("la".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.la));
        } else if ("lb".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.lb));
        } else if ("ca".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.ca));
        } else if ("cb".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.cb));
        } else if ("yba".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.yba));
        } else if ("ybb".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.ybb));
        } else if ("aia".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.aia));
        } else if ("aib".equals(key)) {
            return HexCipher.decryptStringFromHex(context.getResources().getString(R.string.aib));
        }


        return "";

    }

    public static String getDefaultHex(Context context, String key) {
        // Several keys share one literal. For example, qa, ca, yba and aia all use the same value,
        // and iv4xqtaesp, iv4caiaesa, iv4ybaesa and iv4aiaesa use another.
        switch (key) {
            case "iv4lfqaesa":
                return HexCipher.decryptStringFromHex("76646154");
            case "iv4lfqaesb":
                return HexCipher.decryptStringFromHex("166E2621");
            case "iv4xqtaesp":
                return HexCipher.decryptStringFromHex("7F3D235C");
            case "iv4xqtaeps":
                return HexCipher.decryptStringFromHex("3C636517");
            case "iv4caiaesa":
                return HexCipher.decryptStringFromHex("7F3D235C");
            case "iv4caiaesb":
                return HexCipher.decryptStringFromHex("03641656");
            case "iv4ybaesa":
                return HexCipher.decryptStringFromHex("7F3D235C");
            case "iv4ybaesb":
                return HexCipher.decryptStringFromHex("76343450");
            case "iv4aiaesa":
                return HexCipher.decryptStringFromHex("7F3D235C");
            case "iv4aiaesb":
                return HexCipher.decryptStringFromHex("753B2414");
        }
        if ("qa".equals(key)) {
            return HexCipher.decryptStringFromHex("33333300");
        } else if ("qb".equals(key)) {
            return HexCipher.decryptStringFromHex("25642156");
        } else if ("la".equals(key)) {
            return HexCipher.decryptStringFromHex("76616300");
        } else if ("lb".equals(key)) {
            return HexCipher.decryptStringFromHex("3C6F1309");
        } else if ("ca".equals(key)) {
            return HexCipher.decryptStringFromHex("33333300");
        } else if ("cb".equals(key)) {
            return HexCipher.decryptStringFromHex("75343A1C");
        } else if ("yba".equals(key)) {
            return HexCipher.decryptStringFromHex("33333300");
        } else if ("ybb".equals(key)) {
            return HexCipher.decryptStringFromHex("71366401");
        } else if ("aia".equals(key)) {
            return HexCipher.decryptStringFromHex("33333300");
        } else if ("aib".equals(key)) {
            return HexCipher.decryptStringFromHex("74001316");
        }


        return "";

    }

    public static Context getGlobalContext() {
        return sContext;
    }

    private static String getIvFileName() {
        // Delegates to PackageConfig, so the result follows whatever package and debug flag were
        // last passed to its init.
        return PackageConfig.getIvFileName();
    }

    public static void setGlobalContext(Context ctx) {
        sContext = ctx;
    }

    public static void showMessage(final Context context, final String message) {
        // Posted to the main looper so it works from any thread. The native d() call is scheduled
        // 1000 ms after the toast is shown.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                sHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NativeCrypto.d();
                    }
                }, 1000);
            }
        });

    }

    /**
     * Initialized when the class loads, so it exists before any static method here can post to it,
     * even though it is declared last.
     */
    public static Handler sHandler = new Handler(Looper.getMainLooper());
}
