package com.lanlenor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fulicaishijie.H534798AE";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30703;
  public static final String VERSION_NAME = "3.7.3";
}
