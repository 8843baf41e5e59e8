package com.alvodex.ojtranslator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.alvodex.ojtranslator.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.5.1-debug";
  public static final String DEFAULT_GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
}
