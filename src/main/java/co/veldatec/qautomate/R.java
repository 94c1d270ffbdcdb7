package co.veldatec.qautomate;

/**
 * Resource IDs for the app's resources.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001d;

    public static int react_native_dev_server_ip = 0x7f0d0054;

    public static int status_channel_name = 0x7f0d0067;
    public static int status_channel_desc = 0x7f0d0066;
    public static int ringing_channel_name = 0x7f0d0059;
    public static int ringing_channel_desc = 0x7f0d0058;
    public static int recorder_channel_name = 0x7f0d0056;
    public static int recorder_channel_desc = 0x7f0d0055;
    public static int recorder_service_description = 0x7f0d0057;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050037;
    public static int qa_accent = 0x7f05004e;
    public static int qs_surface = 0x7f050050;
    public static int qs_bg = 0x7f05004f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0007;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_qautomate = 0x7f070063;

    public static int ic_launcher_background = 0x7f07005e;
    public static int ic_launcher_foreground = 0x7f07005f;
    public static int ic_launcher_monochrome = 0x7f070060;

    public static int rn_edit_text_material = 0x7f070075;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;

    public static int recorder_service = 0x7f100002;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090004;
  }
}
