package com.welnenex.mediacompressor;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_fg = 0x7f080001;
    private mipmap() {}
  }

  public static final class color {
    public static int ic_bg = 0x7f020002;
    private color() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;
    private style() {}
  }
}
