package nl.galtatia.nfcjmrtd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "nl.galtatia.nfcjmrtd";
  @Deprecated
  public static final String APPLICATION_ID = "nl.galtatia.nfcjmrtd";
  public static final String BUILD_TYPE = "release";
  public static final String EXPIRY_DATE = null;
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.44.2";
}
