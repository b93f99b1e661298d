package com.evsavel.toolkit;

/** 自动生成的帮助程序类，用于使用其属性。 */
public final class BuildConfig {
  /** 该构建是否为调试版？ */
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  /** 应用程序包名。 */
  public static final String APPLICATION_ID = "com.evsavel.toolkit";
  /** 选择的Android支持类型：发布 */
  public static final String BUILD_TYPE = "release";
}
