package org.garratix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.garratix.GarraTixApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "2.1";
  // Fields from product flavor: prod
  public static final String APILOGIN_URL = "https://www.registry.example/apilogin";
  public static final String API_ENDPOINT = "https://api.registry.example/v2/";
  public static final String ACCOUNT_STORAGE_URL = "https://account.registry.example/storage";
  public static final String PURCHASE_PROFESSIONAL_URL = "https://www.registry.example/purchase/PROFESSIONAL";
  public static final String WORK_EDIT_URL = "https://m.registry.example/work-edit/";
  public static final String WORK_LIST_URL = "https://m.registry.example/myworks/";
  public static final String SAFE_URL = "https://m.registry.example/";
  public static final String SHAREDKEY = "YOUR_SHARED_KEY";
  public static final String PRIVATEKEY = "YOUR_PRIVATE_KEY";
}
