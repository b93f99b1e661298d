/*
 * Exposes the module info of react-native-document-picker's package; neither constructor keeps any
 * state, and the int argument is ignored.
 */
package com.alvivel;

import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.reactnativedocumentpicker.RNDocumentPickerPackage;

import java.util.Map;

public final class RNDocumentPickerModuleInfoProvider implements ReactModuleInfoProvider {
    public RNDocumentPickerModuleInfoProvider() {
    }

    @Override
    public final Map getReactModuleInfos() {
        return new RNDocumentPickerPackage().getReactModuleInfoProvider().getReactModuleInfos();
    }

    public RNDocumentPickerModuleInfoProvider(int i) {
    }
}
