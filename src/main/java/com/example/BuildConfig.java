package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.turbolite.litecloud";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "V2 - Turbo Lite";
  public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
  public static final String NODE_ENV = "production";
}
