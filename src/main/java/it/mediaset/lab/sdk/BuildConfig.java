package it.mediaset.lab.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "it.mediaset.lab.sdk";
  /**
   * @deprecated For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "it.mediaset.lab.sdk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "0.41.0-alpha4";
  public static final String RTI_SUFFIX_PROVIDER = "rti.lab.sdk.provider";
  public static final String FLAVOR = "";
}
