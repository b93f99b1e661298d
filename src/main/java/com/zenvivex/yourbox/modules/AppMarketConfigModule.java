/*
 * Exposes fixed market constants to JavaScript as the native module AppMarketConfig. These are
 * hard-coded market, distribution, payment and language values, the device's current locales, and
 * the CodePush settings. codePushEnabled is computed by CodePushChannelConfig, while the raw key,
 * server URL and app name strings are passed through unchanged.
 */
package com.zenvivex.yourbox.modules;

import android.os.LocaleList;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.zenvivex.yourbox.R;
import com.zenvivex.yourbox.configs.CodePushChannelConfig;
import com.zenvivex.yourbox.utils.AppLocales;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMarketConfigModule extends ReactContextBaseJavaModule {
    public AppMarketConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Converts each locale, in the list's order, to its BCP 47 tag; a Japanese locale for Japan
     * yields "ja-JP".
     */
    private List<String> getSystemLocales() {
        final LocaleList locales = AppLocales.getCurrentLocales(getReactApplicationContext());
        final List<String> tags = new ArrayList<>(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            tags.add(locales.get(i).toLanguageTag());
        }
        return tags;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("market", "global");
        constants.put("distribution", "Play");
        // Splitting on commas gives fixed-size lists: two payment entries here and six language
        // tags below.
        constants.put("supportedPayments", Arrays.asList("stripe,googlePay".split(",")));
        constants.put("supportedLanguages", Arrays.asList("en-US,ja-JP,ko-KR,es-ES,zh-TW,zh-CN".split(",")));
        constants.put("systemLocales", getSystemLocales());
        constants.put("supportsLanguageSwitch", true);
        constants.put("codePushEnabled", CodePushChannelConfig.isCodePushEnabled(getReactApplicationContext()));
        constants.put("codePushDeploymentKey", getReactApplicationContext().getString(R.string.CodePushDeploymentKey));
        constants.put("codePushDomesticDeploymentKey", getReactApplicationContext().getString(R.string.CodePushDomesticDeploymentKey));
        constants.put("codePushServerUrl", getReactApplicationContext().getString(R.string.CodePushServerUrl));
        constants.put("codePushAppName", getReactApplicationContext().getString(R.string.CodePushAppName));
        return constants;
    }

    @NonNull
    @Override
    public String getName() {
        return "AppMarketConfig";
    }
}
