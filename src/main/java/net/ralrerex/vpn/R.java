package net.ralrerex.vpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f050021;
    public static int gold = 0x7f05005e;
    public static int gold_deep = 0x7f05005f;
    public static int icon_bg = 0x7f050062;
    public static int ok = 0x7f0502f3;
    public static int panel = 0x7f0502f4;
    public static int tx = 0x7f05030b;
    public static int tx2 = 0x7f05030c;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_gold = 0x7f07007d;
    public static int ic_launcher_fg = 0x7f070091;
    public static int ic_stat = 0x7f07009a;
    public static int logo = 0x7f07009c;
    public static int widget_logo = 0x7f0700e8;
    public static int widget_preview = 0x7f0700e9;
  }

  public static final class id {
    private id() {}

    public static int connectBtn = 0x7f08006c;
    public static int homeBox = 0x7f0800bd;
    public static int loginBox = 0x7f0800d7;
    public static int loginBtn = 0x7f0800d8;
    public static int logoutBtn = 0x7f0800d9;
    public static int oauthBtn = 0x7f080123;
    public static int oauthStatus = 0x7f080124;
    public static int passEt = 0x7f08013d;
    public static int statusTv = 0x7f080187;
    public static int userEt = 0x7f0801c2;
    public static int verTv = 0x7f0801c3;
    public static int widget_image = 0x7f0801cb;
    public static int widget_root = 0x7f0801cc;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int widget_speed = 0x7f0b006c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
    public static int widget_desc = 0x7f0f00a7;
    public static int widget_label = 0x7f0f00a8;
  }

  public static final class style {
    private style() {}

    public static int Theme_Jenico = 0x7f100227;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
    public static int widget_info = 0x7f120001;
  }
}
