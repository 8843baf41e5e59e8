package com.alvodex.ojtranslator;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_app_logo=0x7f07006c;

    public static int ic_launcher_background=0x7f070073;

    public static int ic_launcher_foreground=0x7f070074;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_foreground=0x7f0c0001;

    public static int ic_launcher_round=0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001c;

    public static int permission_button_grant=0x7f0e0078;

    public static int permission_button_settings=0x7f0e0079;

    public static int permission_denied_message=0x7f0e007a;

    public static int permission_rationale=0x7f0e007b;

    public static int permission_title=0x7f0e007c;

    private string() {}
  }

  public static final class xml {
    public static int data_extraction_rules=0x7f110000;

    public static int file_paths=0x7f110001;

    public static int network_security_config=0x7f110002;

    private xml() {}
  }
}
