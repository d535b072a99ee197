package com.ralrirex.client;

public final class R {
  private R() {}

  public static final class string {
    public static int app_name = 0x7f040000;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f050000;
    private style() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f030000;
    private mipmap() {}
  }

  public static final class drawable {
    public static int nav_home_rocket = 0x7f020003;
    public static int nav_plan_cart = 0x7f020006;
    public static int nav_invite_gift = 0x7f020004;
    public static int nav_me_user = 0x7f020005;
    public static int bg_card = 0x7f020000;
    public static int bg_chip_plain = 0x7f020002;
    public static int bg_chip = 0x7f020001;
    private drawable() {}
  }

  public static final class color {
    public static int canvas = 0x7f010000;
    public static int surface = 0x7f010005;
    public static int line = 0x7f010001;
    public static int primary = 0x7f010002;
    public static int primary_soft = 0x7f010003;
    public static int text_primary = 0x7f010006;
    public static int text_secondary = 0x7f010007;
    public static int success = 0x7f010004;
    public static int warning = 0x7f010008;
    private color() {}
  }
}
