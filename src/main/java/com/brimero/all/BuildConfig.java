package com.brimero.all;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brimero.all";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1188";
  public static final int VERSION_CODE = 109861;
}
