package com.kwad.chime;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.kwad.chime";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG_MODE = Boolean.parseBoolean("false");
  public static final boolean TEST_MODE = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 84;
  public static final String VERSION_NAME = "3.4";
}
