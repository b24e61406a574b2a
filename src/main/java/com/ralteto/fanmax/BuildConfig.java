package com.ralteto.fanmax;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.satellite.fansmartsync";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FanSmartSync";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1";
}
