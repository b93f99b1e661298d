/*
 * Holds the process-wide package name and debug flag set by init, and maps them to an IV name.
 * Until init runs, the name is PKG_QD and debug is false. getIvFileName tests the package groups
 * in a fixed order and returns the debug or release name for the matching group. Unknown packages
 * get the same names as the PKG_QD group. Most of the returned names are also keys in
 * AppContextHelper's lookups.
 */
package com.evsavel.sec.e;

import android.content.Context;
import android.text.TextUtils;

public class PackageConfig {
    public static String getIvFileName() {
        // Each predicate compares against distinct constants, so at most one group matches.
        if (isDorriTroApp()) {
            if (sIsDebug) {
                return "iv4qdaesa";
            } else {
                return "iv4qdaesb";
            }
        } else if (isQParkApp()) {
            if (sIsDebug) {
                return "iv4xqtaesp";
            } else {
                return "iv4xqtaeps";
            }
        } else if (isQCaiApp() || isQStoreApp()) {
            if (sIsDebug) {
                return "iv4caiaesa";
            } else {
                return "iv4caiaesb";
            }
        } else if (isYOURBOXApp()) {
            if (sIsDebug) {
                return "iv4ybaesa";
            }
            return "iv4ybaesb";
        } else if (isAITOYApp()) {
            if (sIsDebug) {
                return "iv4aiaesa";
            } else {
                return "iv4aiaesb";
            }
        } else {
            if (sIsDebug) {
                return "iv4qdaesa";
            } else {
                return "iv4qdaesb";
            }

        }
    }

    public static String getPkgName() {
        return sPkgName;
    }

    public static void init(Context context, boolean isDebug) {
        // Uses the running app's own package name.
        init(context, context.getPackageName(), isDebug);
    }

    private static boolean isAITOYApp() {
        return TextUtils.equals(sPkgName, PKG_AITOY) ;
    }

    public static boolean isIsDebug() {
        return sIsDebug;
    }

    private static boolean isQCaiApp() {
        return TextUtils.equals(sPkgName, PKG_QCAI);
    }

    private static boolean isQParkApp() {
        // Two package names fall into this one group.
        return TextUtils.equals(sPkgName, PKG_QPARK) || TextUtils.equals(sPkgName,PKG_WLMPARK);
    }

    private static boolean isQStoreApp() {
        return TextUtils.equals(sPkgName, PKG_QSTORE);
    }

    public static boolean isDorriTroApp() {
        return TextUtils.equals(sPkgName, PKG_QD);
    }

    private static boolean isYOURBOXApp() {
        return TextUtils.equals(sPkgName, PKG_YOURBOX);
    }

    private static final String PKG_QPARK = "com.qpark.qparkapp";
    private static final String PKG_WLMPARK = "com.wanlimu.wanlimuapp";
    private static final String PKG_QCAI = "com.dorritro.predishes";
    private static final String PKG_QSTORE = "com.dorritro.store";
    private static final String PKG_YOURBOX = "com.zenvivex.yourbox";
    private static final String PKG_AITOY = "com.zfhw.girobotics";
    private static final String PKG_QD = "com.qufenqi.android.app";
    private static boolean sIsDebug;

    /**
     * This default keeps isDorriTroApp true before init is called.
     */
    private static String sPkgName = PKG_QD;

    /**
     * No null check: a null pkgName matches no group through TextUtils.equals and falls to the
     * default branch.
     */
    public static void init(Context context, String pkgName, boolean isDebug) {
        sPkgName = pkgName;
        sIsDebug = isDebug;
    }
}
