package com.evsatra.operonsplicer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_foreground = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;

    public static int background_playback_channel = 0x7f090004;

    public static int background_playback_channel_description = 0x7f090005;

    public static int background_playback_text = 0x7f090006;

    public static int background_playback_title = 0x7f090007;

    public static int stop_playback = 0x7f090062;
  }

  public static final class style {
    private style() {}

    public static int Theme_OperonSplicer = 0x7f0a0009;
  }
}
