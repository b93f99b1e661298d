/*
 * Registers a single view manager, ShadowViewManager, with React Native and supplies no native
 * modules; the host app adds an instance of this package to its package list.
 */
package com.evsavel.shadow;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShadowPackage implements ReactPackage {
	public ShadowPackage() {}

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Arrays.<ViewManager> asList(
				new ShadowViewManager()
		);
	}

	/**
	 * The int argument is ignored, so this builds the same package as the no-argument constructor.
	 */
	public ShadowPackage(int i) {}
}
