package com.evsatra.operonsplicer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evsatra.operonsplicer";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.1.29";
  public static final int VERSION_CODE = 30;
}
