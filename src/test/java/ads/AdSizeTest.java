/*
 * Checks that the app's AdSize wrapper reports each predefined size's width and height, including
 * the negative values of BANNER. It also checks that equality and hashCode follow the dimensions,
 * so wrappers of equal underlying sizes match and differing ones do not.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AdSizeTest {

    @Test
    public void sizesGiveWidthHeightAndCompareByThem() {
        assertEquals(300, AdSize.MEDIUM_RECTANGLE.getWidth());
        assertEquals(250, AdSize.MEDIUM_RECTANGLE.getHeight());
        assertEquals(-1, AdSize.BANNER.getWidth());
        assertEquals(-2, AdSize.BANNER.getHeight());
        assertEquals(320, AdSize.LARGE_BANNER.getWidth());
        assertEquals(100, AdSize.LARGE_BANNER.getHeight());
        assertEquals(AdSize.LEADERBOARD, new AdSize(new com.google.android.gms.ads.AdSize(728, 90)));
        assertEquals(AdSize.LEADERBOARD.hashCode(), new AdSize(new com.google.android.gms.ads.AdSize(728, 90)).hashCode());
        assertNotEquals(AdSize.LEADERBOARD, new AdSize(new com.google.android.gms.ads.AdSize(728, 91)));
        assertNotEquals(AdSize.FULL_BANNER, AdSize.LARGE_BANNER);
    }
}
