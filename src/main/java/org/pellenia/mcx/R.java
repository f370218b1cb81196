package org.pellenia.mcx;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034207;
    public static int pellenia_navy = 2131034886;
    public static int pellenia_teal = 2131034887;
    public static int pellenia_white = 2131034888;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165328;
    public static int ic_launcher_monochrome = 2131165329;
    public static int ic_stat_mcx = 2131165338;
    public static int pellenia_logo = 2131165415;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int action_leave = 2131689499;
    public static int app_name = 2131689501;
    public static int notification_channel_call = 2131689694;
    public static int notification_channel_call_description = 2131689695;
    public static int notification_in_call = 2131689696;
    public static int notification_registered = 2131689697;

    private string() {}
  }

  public static final class style {
    public static int Theme_PelleniaMcx = 2131755641;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;
    public static int network_security_config = 2131886081;

    private xml() {}
  }
}
