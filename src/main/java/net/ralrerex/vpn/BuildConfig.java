package net.ralrerex.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.ralrerex.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10248;
  public static final String VERSION_NAME = "1.1.148";
}
