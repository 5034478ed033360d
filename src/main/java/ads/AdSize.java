package ads;

import com.google.android.gms.ads.d_2;

/**
 * Each constant wraps a d_2 built from its width and height; the string argument is never stored.
 */
@Deprecated
public final class AdSize {
  /**
   * Width -1 and height -2 are passed through to d_2 unchanged, so getWidth and getHeight return
   * them as is.
   */
  public static final AdSize BANNER = new AdSize(-1, -2, "mb");
  public static final AdSize LARGE_BANNER = new AdSize(320, 100, "mb");
  public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "as");
  public static final AdSize FULL_BANNER = new AdSize(468, 60, "as");
  public static final AdSize LEADERBOARD = new AdSize(728, 90, "as");
  public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600, "as");
  private final d_2 size;

  private AdSize(int width, int height, String str) {
    this(new d_2(width, height));
  }

  public AdSize(d_2 size) {
    this.size = size;
  }

  public final int getWidth() {
    return size.a();
  }

  public final int getHeight() {
    return size.c();
  }

  /**
   * Equality and hash both delegate to the wrapped d_2, so the two stay consistent.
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
