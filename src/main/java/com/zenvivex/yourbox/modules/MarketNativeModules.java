/*
 * Builds QDStripeModule, QDGooglePlayBillingModule, QDGoogleLoginModule and QDFacebookLoginModule
 * in that order as a new list on each call; CustomPackage adds them to its module list.
 */
package com.zenvivex.yourbox.modules;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.zenvivex.yourbox.modules.pay.QDGooglePlayBillingModule;
import com.zenvivex.yourbox.modules.pay.QDStripeModule;

import java.util.ArrayList;
import java.util.List;

public final class MarketNativeModules {
    public static List<NativeModule> createMarketModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new QDStripeModule(reactContext));
        modules.add(new QDGooglePlayBillingModule(reactContext));
        modules.add(new QDGoogleLoginModule(reactContext));
        modules.add(new QDFacebookLoginModule(reactContext));
        return modules;
    }
}
