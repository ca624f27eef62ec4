package fr.talrinor.android.staging;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.rider";
  public static final String BUILD_TYPE = "release";
  public static final String API_API_URL = "https://api.ridehail.example";
  public static final String API_PRIVAPI_URL = "https://privapi.ridehail.example";
  public static final String API_URL = "https://id.ridehail.example";
  public static final String AUTH_URL = "https://cdn.ridehail.example/mobile/auth";
  public static final String AUTH_VERSION = "0.0.86";
  public static final String DEEPLINK_AUTH = "auth.ridehail.example";
  public static final String DEEPLINK_WEBAPP = "webapp.ridehail.example";
  public static final String LOCAL_ADRESS = "localhost";
  public static final int PORT = 3000;
  public static final String RIDE_TRACKING_URL = "https://cdn.ridehail.example/tracking_mobile";
  public static final String WEBAPP_URL = "https://cdn.ridehail.example/mobile/app";
  public static final String WEBAPP_VERSION = "1.1.162";
  public static final String APP_NAME = "rider";

  public static final String RENEW_ENDPOINT = "/auth/renew";

  public static final String START_ENDPOINT = "/auth/session/start";

  public static final String TOKEN_UPDATE_ENDPOINT = "/cabcom/device-token/update";

  public static final String VERIFY_ENDPOINT = "/auth/session/verify";
  public static final String FLAVOR = "rider-prod";
  public static final int VERSION_CODE = 6000124;
  public static final String VERSION_NAME = "8.3.0";
}
