package com.zennonor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.WDR.WDR5";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wdr5";
  public static final int VERSION_CODE = 1748249439;
  public static final String VERSION_NAME = "4.8.0";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
