package xyz.solvolia.app;

public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f020002;

    public static int ic_bg = 0x7f020005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int site_url = 0x7f09000b;
    public static int privacy_title = 0x7f09000a;
    public static int privacy_text = 0x7f090009;
  }

  public static final class style {
    private style() {}

    public static int Theme_KT = 0x7f0a0005;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_k = 0x7f040006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080002;
    public static int ic_launcher_foreground = 0x7f080001;
  }
}
