package com.dalraria;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lightwan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lightwanNormal";
  public static final int VERSION_CODE = 509;
  public static final String VERSION_NAME = "5.6.18";
  public static final Boolean SUPPORT_APPEX = false;
  public static final String CHANNEL = "LightWAN";
  public static final String MARKET = "NORMAL";
  public static final String ASSIGN_AUTH_ORCH_URL = "auth.vendor.example";
  public static final String BACKUP_ASSIGN_AUTH_ORCH_URL = "authbak.vendor.example";
  public static final String FLAVOR_brand = "lightwan";
  public static final String FLAVOR_market = "normal";
}
