package gartetra.unitedmusic;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.mediaset.unitedmusicradio.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 126;
  public static final String VERSION_NAME = "1.1.8";
  public static final String ENCRYPTED_KEY = "ENCRYPTED_KEY_PLACEHOLDER";
  public static final Date BUILD_TIME = new Date(1649685027473L);
}
