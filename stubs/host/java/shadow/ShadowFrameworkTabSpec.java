// Host side: with ShadowFrameworkTabHost, Android's own TabSpec code runs too, so that each tab
// gets its indicator view, as on a device.
package shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowFrameworkTabSpec {
}
