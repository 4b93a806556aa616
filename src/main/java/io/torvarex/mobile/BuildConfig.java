package io.torvarex.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.torvarex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodDirect";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.2.1";
  public static final String DEFAULT_ORIGIN = "https://origin.example";
  public static final boolean LOCAL_HTTP = false;
  public static final boolean ORIGIN_EDITABLE = false;
  public static final String FLAVOR_dist = "direct";
  public static final String FLAVOR_env = "prod";
  public static final boolean PATCHING = true;
}
