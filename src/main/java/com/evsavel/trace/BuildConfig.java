package com.evsavel.trace;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsavel.trace";
  public static final String BUILD_TYPE = "release";
}
