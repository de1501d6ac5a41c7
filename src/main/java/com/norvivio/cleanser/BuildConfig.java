package com.norvivio.cleanser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norvivio.cleanser";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Pz";
  public static final int VERSION_CODE = 10103;
  public static final String VERSION_NAME = "1.1.3";
  public static final boolean IS_DEV = false;
}
