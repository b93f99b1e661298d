package com.evsavel.mediapicker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsavel.mediapicker";
  public static final String BUILD_TYPE = "release";
}
