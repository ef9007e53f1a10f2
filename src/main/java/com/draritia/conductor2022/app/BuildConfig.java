package com.draritia.conductor2022.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.draritia.conductor2022";
  public static final String BUILD_TYPE = "release";

  // Fields from build type: release
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.7";
}
