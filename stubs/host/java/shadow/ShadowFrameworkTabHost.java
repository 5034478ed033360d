// Host side: Robolectric's own TabHost shadow replaces addTab and looks the tab widget up in the
// activity, so a TabHost in a fragment's view has no tabs. This shadow adds nothing to the view's,
// so Android's own TabHost code runs, as on a device.
package shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowFrameworkTabHost extends ShadowViewGroup {
}
