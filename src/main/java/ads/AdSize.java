package ads;

/**
 * Each constant wraps a Play services AdSize built from its width and height; the string argument
 * is never stored.
 */
@Deprecated
public final class AdSize {
  /**
   * FULL_WIDTH (-1) and AUTO_HEIGHT (-2) are passed through unchanged, so getWidth and getHeight
   * return them as is.
   */
  public static final AdSize BANNER = new AdSize(com.google.android.gms.ads.AdSize.FULL_WIDTH,
      com.google.android.gms.ads.AdSize.AUTO_HEIGHT, "mb");
  public static final AdSize LARGE_BANNER = new AdSize(320, 100, "mb");
  public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "as");
  public static final AdSize FULL_BANNER = new AdSize(468, 60, "as");
  public static final AdSize LEADERBOARD = new AdSize(728, 90, "as");
  public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600, "as");
  private final com.google.android.gms.ads.AdSize size;

  private AdSize(int width, int height, String str) {
    this(new com.google.android.gms.ads.AdSize(width, height));
  }

  public AdSize(com.google.android.gms.ads.AdSize size) {
    this.size = size;
  }

  public final int getWidth() {
    return size.getWidth();
  }

  public final int getHeight() {
    return size.getHeight();
  }

  /**
   * Equality and hash both delegate to the wrapped AdSize, so the two stay consistent.
   */
  public final boolean equals(Object obj) {
    if (!(obj instanceof AdSize)) {
      return false;
    }
    AdSize other = (AdSize) obj;
    return size.equals(other.size);
  }

  public final int hashCode() {
    return size.hashCode();
  }

  public final String toString() {
    return size.toString();
  }
}
