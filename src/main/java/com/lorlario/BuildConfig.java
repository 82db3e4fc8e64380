package com.lorlario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorlario";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.8.0";
  @Deprecated
  public static final String PACKAGE_NAME = "com.lorlario";
}
