package com.evsavel.push;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evsavel.push";
  public static final String BUILD_TYPE = "release";
}
