/*
 * Decides whether the React Native bundle may come from CodePush and where it is loaded from,
 * reading every setting from string resources on each call. isCodePushEnabled needs a non-empty
 * deployment key different from the domestic key, a usable app name, an https server URL with a
 * host, and a key that isDeploymentKeyValid accepts. resolveBundlePath falls back to the APK asset
 * when CodePush is off. Otherwise it checks the update metadata kept under the files directory
 * against the configured key before asking CodePush for the path.
 */
package com.zenvivex.yourbox.configs;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zenvivex.yourbox.R;
import com.microsoft.codepush.react.CodePush;
import com.microsoft.codepush.react.CodePushUpdateManager;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CodePushChannelConfig {
    public static final String DEFAULT_BUNDLE_URL = "assets://index.android.bundle";

    public static CodePush createCodePush(final Context context) {
        return new CodePush(context.getString(R.string.CodePushDeploymentKey), context, false);
    }

    /**
     * With a CodePush instance, problem cases call codePush.clearUpdates() and still end at CodePush.getJSBundleFile;
     * without one, the same cases return DEFAULT_BUNDLE_URL directly.
     */
    public static String resolveBundlePath(final Context context, final CodePush codePush) {
        if (!isCodePushEnabled(context)) {
            if (codePush != null) {
                codePush.clearUpdates();
                return DEFAULT_BUNDLE_URL;
            }
            return DEFAULT_BUNDLE_URL;
        }

        try {
            final CodePushUpdateManager updateManager = new CodePushUpdateManager(context.getFilesDir().getAbsolutePath());
            final JSONObject metadata = updateManager.getCurrentPackage();
            final String configuredDeploymentKey = context.getString(R.string.CodePushDeploymentKey).trim();
            final String cachedDeploymentKey = metadata == null ? "" : metadata.optString("deploymentKey", "");
            // Metadata written under another key is kept only if that key still validates; absent
            // metadata, or a cached key equal to the configured one, skips the check.
            if (metadata != null
                    && !configuredDeploymentKey.equals(cachedDeploymentKey)
                    && !isDeploymentKeyValid(context, cachedDeploymentKey)) {
                if (codePush != null) {
                    codePush.clearUpdates();
                } else {
                    return DEFAULT_BUNDLE_URL;
                }
            }
        } catch (final Exception exception) {
            Log.w("CodePush", "Discarding unreadable update metadata");
            if (codePush != null) {
                codePush.clearUpdates();
            } else {
                return DEFAULT_BUNDLE_URL;
            }
        }
        return CodePush.getJSBundleFile("index.android.bundle");
    }

    public static boolean isCodePushEnabled(final Context context) {
        final String deploymentKey = context.getString(R.string.CodePushDeploymentKey).trim();
        final String domesticDeploymentKey = context.getString(R.string.CodePushDomesticDeploymentKey).trim();
        final String appName = context.getString(R.string.CodePushAppName).trim();
        final Uri serverUrl = Uri.parse(context.getString(R.string.CodePushServerUrl).trim());
        // Cheap string checks run first, so the JSON decoding in isDeploymentKeyValid runs only if
        // they all pass.
        return !deploymentKey.isEmpty()
                && !deploymentKey.equals(domesticDeploymentKey)
                && !appName.isEmpty()
                && !"Aibaji".equals(appName)
                && isDeploymentKeyValid(context, deploymentKey)
                && "https".equals(serverUrl.getScheme())
                && serverUrl.getHost() != null;
    }

    public static boolean isDeploymentKeyValid(final Context context, final String deploymentKey) {
        try {
            // The -1 limit keeps empty segments, so "a.b." still has three parts while "a.b" is
            // rejected.
            final String[] segments = deploymentKey.split("\\.", -1);
            if (segments.length != 3) {
                return false;
            }
            final byte[] payload = Base64.decode(segments[1], Base64.URL_SAFE | Base64.NO_WRAP);
            final JSONObject grant = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            final String expectedAppName = context.getString(R.string.CodePushAppName).trim();
            // Missing fields never satisfy the platform and type checks; any Base64 or JSON error
            // falls into the catch and yields false.
            return expectedAppName.equals(grant.optString("app"))
                    && "2".equals(grant.optString("platform"))
                    && grant.optInt("type") == 3;
        } catch (final Exception exception) {
            return false;
        }
    }
}
