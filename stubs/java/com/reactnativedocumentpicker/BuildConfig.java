/*
 * Stand-in for the BuildConfig that react-native-document-picker's Gradle build generates (its
 * sources come from npm and are compiled here without Gradle): the app runs React Native's old
 * architecture.
 */
package com.reactnativedocumentpicker;

public final class BuildConfig {
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
