package com.pelvedor.ingressmobile.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

// The camera page shows snapshots; this view holds the place of the live stream in its layout.
public class MjpegView extends SurfaceView {

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stopping only hides the view, and GONE also frees the space it took in the layout.
     */
    public void stopPlayback() {
        setVisibility(GONE);
    }
}
