package expo.modules.unscrollprotection;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int protection_description = 2131820852;
  }

  public static final class xml {
    private xml() {}

    public static int brivetor_protection = 2132017161;
  }
}
