package vn.galbenex.manager.local;

public final class BuildConfig {
  public static final String API_BASE_URL = "https://manager.example";
  public static final String APPLICATION_ID = "vn.galbenex.manager.staging";
  public static final String BUILD_TYPE = "staging";
  public static final boolean DEBUG = false;
  public static final boolean PAIRING_ONLY_TEST = false;
  public static final int VERSION_CODE = 22;
  public static final String VERSION_NAME = "0.8.12-registration-password-staging";
}
