package com.evsavia.survival;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evsavia.survival";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "american";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "3.3.3";
}
