/*
 * Native module QDAudioModule, registered by CustomPackage. Nothing in the project names a method,
 * event or constant of it, so it offers its name alone.
 */
package com.zenvivex.yourbox.modules;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class QDAudioModule extends ReactContextBaseJavaModule {

    public QDAudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "QDAudioModule";
    }
}
