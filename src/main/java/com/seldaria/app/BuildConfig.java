package com.seldaria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldaria.app";
  public static final String BUILD_TYPE = "release";
  public static final String CATALOG_ORIGIN = "https://catalog.example";
  public static final String META_APP_ID = "YOUR_META_APP_ID";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "2.26";
}
