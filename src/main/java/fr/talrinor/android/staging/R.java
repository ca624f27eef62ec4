package fr.talrinor.android.staging;

/**
 * Global resource IDs for the Android build that compiled this application.
 */
public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int app_background = 2131034141;

    public static int black_fake = 2131034146;

    public static int blue_talrinor_1 = 2131034147;

    public static int blue_talrinor_2 = 2131034148;

    public static int blue_talrinor_3 = 2131034149;

    public static int gray_400 = 2131034221;

    public static int gray_600 = 2131034222;

    public static int grey_chalk = 2131034223;

    public static int ic_launcher_background = 2131034226;

    public static int ic_launcher_marcel_background = 2131034227;

    public static int light_blue_400 = 2131034281;

    public static int light_blue_600 = 2131034282;

    public static int red = 2131034948;

    public static int silver_gray = 2131034955;

    public static int white = 2131034966;
  }

  public static final class drawable {
    private drawable() { }

    public static int ic_launcher_background = 2131165350;

    public static int ic_launcher_foreground = 2131165351;

    public static int logo_talrinor = 2131165411;

    public static int logo_talrinor_white = 2131165412;
  }

  public static final class font {
    private font() { }

    public static int madrasblack = 2131230720;

    public static int robotoblack = 2131230721;

    public static int robotobold = 2131230722;

    public static int robotomedium = 2131230723;

    public static int robotoregular = 2131230724;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_marcel = 2131689474;

    public static int ic_launcher_marcel_foreground = 2131689475;

    public static int ic_launcher_marcel_round = 2131689476;

    public static int ic_launcher_round = 2131689477;
  }

  public static final class string {
    private string() { }

    public static int accept = 2131886107;

    public static int app_name = 2131886109;

    public static int auth_email_continue = 2131886111;

    public static int auth_email_placeholder = 2131886112;

    public static int auth_email_signup = 2131886113;

    public static int auth_email_subtitle = 2131886114;

    public static int auth_email_title = 2131886115;

    public static int auth_forgot_password_subtitle = 2131886116;

    public static int auth_forgot_password_title = 2131886117;

    public static int auth_lastname_placeholder = 2131886118;

    public static int auth_otp_back = 2131886119;

    public static int auth_otp_button = 2131886120;

    public static int auth_otp_placeholder = 2131886121;

    public static int auth_otp_resend = 2131886122;

    public static int auth_otp_subtitle = 2131886123;

    public static int auth_otp_title = 2131886124;

    public static int auth_password_back = 2131886125;

    public static int auth_password_connect = 2131886126;

    public static int auth_password_placeholder = 2131886127;

    public static int auth_password_subtitle = 2131886128;

    public static int auth_password_title = 2131886129;

    public static int auth_registration_button = 2131886130;

    public static int auth_registration_email_placeholder = 2131886131;

    public static int auth_registration_firstname_placeholder = 2131886132;

    public static int auth_registration_lastname_placeholder = 2131886133;

    public static int auth_registration_phone_placeholder = 2131886134;

    public static int auth_registration_signin = 2131886135;

    public static int auth_registration_subtitle = 2131886136;

    public static int auth_registration_title = 2131886137;

    public static int auth_registration_toggle = 2131886138;

    public static int com_google_firebase_crashlytics_mapping_file_id = 2131886158;

    public static int default_notification_channel_id = 2131886178;

    public static int default_web_client_id = 2131886180;

    public static int firebase_database_url = 2131886188;

    public static int force_update_title = 2131886189;

    public static int gcm_defaultSenderId = 2131886190;

    public static int google_api_key = 2131886191;

    public static int google_app_id = 2131886192;

    public static int google_crash_reporting_api_key = 2131886193;

    public static int google_storage_bucket = 2131886194;

    public static int homescreen_phone_permission_message = 2131886196;

    public static int homescreen_phone_permission_title = 2131886197;

    public static int notification_message = 2131886398;

    public static int notification_title = 2131886399;

    public static int project_id = 2131886408;

    public static int refuse = 2131886411;
  }

  public static final class style {
    private style() { }

    public static int DefaultAlertDialog = 2131951906;

    public static int Theme_RiderWebApp = 2131952288;

    public static int Widget_Theme_RiderWebApp_MyView = 2131952863;
  }

  public static final class xml {
    private xml() { }

    public static int backup_rules = 2132148224;

    public static int data_extraction_rules = 2132148225;

    public static int provider_paths = 2132148227;
  }
}
