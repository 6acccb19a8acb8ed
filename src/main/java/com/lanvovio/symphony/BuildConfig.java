package com.lanvovio.symphony;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvovio.symphony";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wat";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.1.2";
  public static final boolean LOCAL = false;
  public static final boolean RELEASE = true;
  public static final boolean BETA = false;
  public static final boolean WAT_BUILD = true;
  public static final boolean GEO_BUILD = false;
}
