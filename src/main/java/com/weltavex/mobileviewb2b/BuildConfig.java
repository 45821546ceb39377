package com.weltavex.mobileviewb2b;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltavex.mnctravel";
  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "mnctravel";

  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

}
