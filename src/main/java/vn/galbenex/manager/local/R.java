package vn.galbenex.manager.local;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int manager_notification_accent = 0x7f03000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_manager_notification = 0x7f05001b;

    public static int manager_launcher_art = 0x7f05001c;

    public static int manager_launcher_foreground = 0x7f05001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_manager_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0b0021;

    public static int google_api_key = 0x7f0b0022;

    public static int google_app_id = 0x7f0b0023;

    public static int google_crash_reporting_api_key = 0x7f0b0024;

    public static int google_storage_bucket = 0x7f0b0025;

    public static int project_id = 0x7f0b0063;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0c0000;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0e0000;
  }
}
