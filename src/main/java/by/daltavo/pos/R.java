package by.daltavo.pos;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand=0x7f050021;
    public static int ink=0x7f050036;
    public static int muted=0x7f050043;
    public static int surface=0x7f050054;
    public static int text=0x7f05005b;
  }

  public static final class id {
    private id() {}

    public static int offline=0x7f08006e;
    public static int retry=0x7f080075;
    public static int web=0x7f0800b4;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_round=0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0d001c;
    public static int offline_text=0x7f0d0024;
    public static int offline_title=0x7f0d0025;
    public static int retry=0x7f0d0026;
    public static int save=0x7f0d0027;
    public static int server=0x7f0d0029;
    public static int settings_title=0x7f0d002a;
  }

  public static final class style {
    private style() {}

    public static int Theme_Daltavo=0x7f0e010a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f100000;
    public static int network_security_config=0x7f100001;
  }
}
