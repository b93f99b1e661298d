/*
 * Picks one of the app's supported locales from the user's preferred list and applies it to a
 * wrapped context. getCurrentLocales prefers per-app locales on API 33 and up, and otherwise uses
 * the system locales. pickSupportedLocale matches by language in preference order and falls back
 * to US English. wrapWithLocale overrides the configuration on a ContextThemeWrapper so resources
 * loaded through it use that locale.
 */
package com.zenvivex.yourbox.utils;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public final class AppLocales {

    public static Context wrapWithLocale(Context base) {
        Configuration configuration = new Configuration();
        configuration.setLocale(pickSupportedLocale(getCurrentLocales(base)));
        ContextThemeWrapper wrapper = new ContextThemeWrapper(base, 0);
        // The override must be applied before the wrapper first reads its resources.
        wrapper.applyOverrideConfiguration(configuration);
        return wrapper;
    }

    public static Locale pickSupportedLocale(LocaleList locales) {
        LocaleList supported = LocaleList.forLanguageTags("en-US,ja-JP,ko-KR,es-ES,zh-TW,zh-CN");
        // The outer loop walks the user's list in order, so the first preferred language the app
        // supports wins; region is ignored except for Chinese.
        for (int i = 0; i < locales.size(); i++) {
            Locale locale = locales.get(i);
            for (int j = 0; j < supported.size(); j++) {
                Locale candidate = supported.get(j);
                if (candidate.getLanguage().equals(locale.getLanguage())) {
                    if ("zh".equals(candidate.getLanguage())) {
                        String script = locale.getScript();
                        String country = locale.getCountry();
                        // Chinese gets Traditional for the Hant script or, with no script, for TW,
                        // HK or MO; zh-HK gives zh-TW, while zh-Hans-HK and plain zh give zh-CN.
                        return "Hant".equals(script)
                                || (script.isEmpty() && ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)))
                                ? Locale.TRADITIONAL_CHINESE
                                : Locale.SIMPLIFIED_CHINESE;
                    }
                    return candidate;
                }
            }
        }
        return Locale.US;
    }

    public static LocaleList getCurrentLocales(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                LocaleManager localeManager = context.getSystemService(LocaleManager.class);
                if (localeManager != null) {
                    LocaleList appLocales = localeManager.getApplicationLocales();
                    // An empty per-app list means no app-specific choice, so the system locales
                    // are used.
                    return appLocales.isEmpty() ? localeManager.getSystemLocales() : appLocales;
                }
            }
            return Resources.getSystem().getConfiguration().getLocales();
        } catch (RuntimeException error) {
            Log.w("AppLocales", "系统语言读取失败", error);
            // An empty list makes pickSupportedLocale return Locale.US.
            return LocaleList.getEmptyLocaleList();
        }
    }
}
