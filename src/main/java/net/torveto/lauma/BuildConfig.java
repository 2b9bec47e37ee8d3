package net.torveto.lauma;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.torveto.lauma.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "0.2.3-debug";
  public static final String DEFAULT_BASE_URL = "https://service.example";
  public static final String DEFAULT_WEB_URL = "https://service.example";
}
