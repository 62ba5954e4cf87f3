package com.selterio.anyfield;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selterio.anyfield";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.78";
  public static final int VERSION_CODE = 138;
  public static final String ANYWEB_BASE_URL = "https://www.survey-portal.example";
}
