/*
 * Instance wrapper around System.currentTimeMillis; both constructors do nothing.
 */
package com.reactnativenavigation.utils;

public class Now {
	public Now() {
	}

	public long currentMillis() {
		return System.currentTimeMillis();
	}

	public Now(int i) {
	}
}
