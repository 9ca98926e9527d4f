package com.taltetia.yarnflow;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taltetia.yarnflow";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1442;
  public static final String VERSION_NAME = "1.64.0";
}
