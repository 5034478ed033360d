package com.pelvedor.ingressmobile.object;

import android.support.v4.view.ViewPager;
import android.view.View;

// Fades and shrinks the page that slides out as the next one slides in.
public class MonitorPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        // Pages more than one page width away from the centre are hidden.
        if (position < -1 || position > 1) {
            page.setAlpha(0);
        } else {
            // Scale and alpha shrink with distance from the centre, floored at 0.85: position 0.1
            // gives 0.9, and position 0.5 gives 0.85.
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(scale);
        }
    }
}
