package net.evrabex.artemis;

public final class MobiBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.evrabex.edge.extended";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ex_arm";
  public static final int VERSION_CODE = 1400000001;
  public static final String VERSION_NAME = "2.2.0";
  public static final int TARGET_PUBLISHER = 0;
  public static final int TARGET_PUBLISHER_EVRABEX = 0;
  public static final int TARGET_PUBLISHER_ZPLAY = 1;
  public static final int TARGET_VENDOR = 0;
  public static final int TARGET_VENDOR_AMAZON = 1;
  public static final int TARGET_VENDOR_GOOGLE = 0;
  public static final int TARGET_VENDOR_ZPLAY = 2;
}
