package com.valvirio.android_googleplay.index_if;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.valvirio.android_googleplay.index_if";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.3.0";
  public static final int VERSION_CODE = 560317;
}
