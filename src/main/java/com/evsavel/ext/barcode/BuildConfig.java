package com.evsavel.ext.barcode;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsavel.ext.barcode";
  public static final String BUILD_TYPE = "release";
}
