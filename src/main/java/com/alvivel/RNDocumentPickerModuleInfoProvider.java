/*
 * Exposes React Native module info by returning RNDocumentPickerPackage.a(); neither constructor
 * keeps any state, and the int argument is ignored.
 */
package com.alvivel;

import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Map;

public final class RNDocumentPickerModuleInfoProvider implements ReactModuleInfoProvider {
    public RNDocumentPickerModuleInfoProvider() {
    }

    @Override // com.facebook.react.module.model.ReactModuleInfoProvider
    public final Map getReactModuleInfos() {
        return RNDocumentPickerPackage.a();
    }

    public RNDocumentPickerModuleInfoProvider(int i) {
    }
}
