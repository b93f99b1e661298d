package com.zenvivex.yourbox.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** The audio, haptics, record and speech modules, made as CustomPackage makes them. */
final class AudioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        return List.of(new QDAudioModule(context), new QDInteractionHapticsModule(context),
                new QDRecordModule(context), new QDLocalAsrModule(context));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return List.of();
    }
}
