package com.evsavel.ext.loading;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evsavel.ext.loading";
  public static final String BUILD_TYPE = "release";
}
