package com.pelvedor.ingressmobile.object;

import android.graphics.Bitmap;

import java.io.DataInputStream;

/**
 * readFrame always throws; callers get a NullPointerException.
 */
public class MjpegInputStream extends DataInputStream {

    public int readFrame(Bitmap bmp){
        throw null;
    }

    protected MjpegInputStream() {
        super(null);
    }
}
