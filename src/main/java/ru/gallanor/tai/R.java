package ru.gallanor.tai;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f04001d;
    public static int ic_launcher_foreground = 0x7f04001e;
    public static int ic_stat_tai = 0x7f04001f;

    private drawable() {}
  }

  public static final class font {
    public static int modern_sans_serif_7 = 0x7f050000;
    public static int roboto_bold = 0x7f050001;
    public static int roboto_medium = 0x7f050002;
    public static int roboto_regular = 0x7f050003;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0003;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0c0000;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;
    public static int data_extraction_rules = 0x7f0e0001;
    public static int locales_config = 0x7f0e0002;
    public static int provider_paths = 0x7f0e0003;

    private xml() {}
  }
}
