package com.calnovel.jcc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnovel.jcc";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "34393145444545";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "4.1.6";
}
