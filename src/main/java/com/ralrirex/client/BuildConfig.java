package com.ralrirex.client;

/** Build-time API configuration. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrirex.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 975;
  public static final String VERSION_NAME = "9.7.5";
  public static final String X2LINK_API_BASE = "https://203.0.113.10/api";
}
