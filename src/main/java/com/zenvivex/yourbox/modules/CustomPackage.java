/*
 * React Native package that registers the app's own native modules and view managers with the
 * bridge. createNativeModules builds a fresh list per call and splices in the four modules from
 * MarketNativeModules right after AppMarketConfigModule. createViewManagers does the same for six
 * view managers, and no JavaScript modules are declared.
 */
package com.zenvivex.yourbox.modules;

import com.pritanix.alphaVideo.AlphaVideoViewManager;
import com.pritanix.localVideo.LocalVideoViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.zenvivex.yourbox.modules.share.QDSystemShareModule;
import com.zenvivex.yourbox.modules.ui.SheetInsetsViewManager;
import com.zenvivex.yourbox.modules.ui.image.ReactImageManager;
import com.zenvivex.yourbox.modules.ui.keyboard.KeyboardHeightModule;
import com.zenvivex.yourbox.modules.ui.keyboard.QDKeyboardAvoidingViewManager;
import com.zenvivex.yourbox.modules.ui.textinput.NativeChatTextInputManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomPackage implements ReactPackage {

    public CustomPackage() {
    }

    /**
     * Empty list, so this package contributes no JavaScript-side modules.
     */
    public List<Class<? extends JavaScriptModule>> createJavaScriptModules() {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // All modules share the same reactContext; each must report a distinct getName, since
        // React Native refuses duplicate module names unless overriding is allowed.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ImagePickerModule(reactContext));
        modules.add(new CommonRNModule(reactContext));
        modules.add(new RNMessageBridgeModule(reactContext));
        modules.add(new ChannelModule(reactContext));
        modules.add(new AppMarketConfigModule(reactContext));
        modules.addAll(MarketNativeModules.createMarketModules(reactContext));
        modules.add(new MediaModule(reactContext));
        modules.add(new QDMediaTranscodeModule(reactContext));
        modules.add(new QDAudioModule(reactContext));
        modules.add(new QDInteractionHapticsModule(reactContext));
        modules.add(new QDRecordModule(reactContext));
        modules.add(new QDLocalAsrModule(reactContext));
        modules.add(new QDFileDecryptModule(reactContext));
        modules.add(new RangersAPMModule(reactContext));
        modules.add(new QDSystemShareModule(reactContext));
        modules.add(new KeyboardHeightModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Fresh instances on every call; none of them takes the context.
        List<ViewManager> modules = new ArrayList<>();
        modules.add(new SheetInsetsViewManager());
        modules.add(new ReactImageManager());
        modules.add(new AlphaVideoViewManager());
        modules.add(new LocalVideoViewManager());
        modules.add(new QDKeyboardAvoidingViewManager());
        modules.add(new NativeChatTextInputManager());
        return modules;
    }

    /**
     * Ignores its argument and behaves like the no-argument constructor.
     */
    public CustomPackage(int i) {
    }
}
