package personal.dayline;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daylinejournal.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0-beta";
  public static final boolean PUBLIC_DAYLINE = true;
  public static final int VERSION_CODE = 100;
}
