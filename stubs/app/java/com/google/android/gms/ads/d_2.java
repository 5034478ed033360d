// Stand-in for the Play services ads size class that ads.AdSize wraps, written for AdSize's calls:
// width a(), height c(), equal when both match.
package com.google.android.gms.ads;

public final class d_2 {

    private final int width;
    private final int height;

    public d_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int c() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof d_2 && ((d_2) obj).width == width && ((d_2) obj).height == height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
