package rudy.android.beep;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rudy.android.beep";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "5.01";
}
