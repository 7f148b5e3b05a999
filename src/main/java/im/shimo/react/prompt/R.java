package im.shimo.react.prompt;

public final class R {
  private R() {}

  public static final class color {
    public static int prompt_color = 0x7f060358;

    private color() {}
  }

  public static final class drawable {
    public static int edit_text_cursor = 0x7f08012d;

    private drawable() {}
  }

  public static final class layout {
    public static int edit_text = 0x7f0d0037;

    private layout() {}
  }

  public static final class style {
    // aapt resource value: 0x7f1401cc
    public static int ShimoAlertDialogStyle = 0x7f1401cc;

    // aapt resource value: 0x7f1401cd
    public static int ShimoEditTextStyle = 0x7f1401cd;

    private style() {}
  }
}
