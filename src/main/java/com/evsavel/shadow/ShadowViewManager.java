/*
 * Exposes a native view to JavaScript under the name "ShadowPlus", built on React's standard view
 * manager so ordinary view props still apply. Each of the four shadow props arrives through a
 * setter that passes its value straight to the matching method on the ShadowView that
 * createViewInstance made.
 */
package com.evsavel.shadow;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewManager;

public class ShadowViewManager extends ReactViewManager {
	/**
	 * Must equal the component name the JavaScript side uses, or React Native cannot find this
	 * manager.
	 */
	public static final String REACT_CLASS = "ShadowPlus";

	@Override
	public String getName() {return REACT_CLASS;}

	@Override
	public ShadowView createViewInstance(ThemedReactContext reactContext) {
		return new ShadowView(reactContext);
	}

	@ReactProp(name = "shadowColor")
	public void setShadowColor(ShadowView root, Integer shadowColor) {root.setShadowColor(shadowColor);}

	@ReactProp(name = "shadowOffset")
	public void setShadowOffset(ShadowView root, ReadableMap offset) {
		root.setShadowOffset(offset);
	}

	@ReactProp(name = "shadowOpacity")
	public void setShadowOpacity(ShadowView root, Dynamic opacity) {root.setShadowOpacity(opacity);}

	@ReactProp(name = "shadowRadius")
	public void setShadowRadius(ShadowView root, Dynamic radius) {root.setShadowRadius(radius);}
}
