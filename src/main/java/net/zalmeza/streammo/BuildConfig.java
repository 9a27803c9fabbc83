package net.zalmeza.streammo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "net.zalmeza.streammo";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "69.0.12";

  public static final int VERSION_CODE = 690012;
}
