/*
 * Exposes QDKeyboardAvoidingView to React Native as a container whose children are laid out by
 * React Native.
 */
package com.zenvivex.yourbox.modules.ui.keyboard;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/**
 * QDKeyboardAvoidingView 的视图管理器。
 */
public class QDKeyboardAvoidingViewManager extends ViewGroupManager<QDKeyboardAvoidingView> {

    /**
     * The name JS uses to look up this native component.
     */
    private static final String REACT_CLASS = "QDKeyboardAvoidingView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public QDKeyboardAvoidingView createViewInstance(ThemedReactContext reactContext) {
        return new QDKeyboardAvoidingView(reactContext);
    }
}
