package com.ixvorix.mylaundry;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvorix.mylaundry";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.1.4";
  public static final int VERSION_CODE = 63;
}
