/*
 * Stand-in for Glide 3's BitmapPool under its shrunk name: a(width, height, config) = get, a
 * recycled bitmap of that size and config, or null. The transformation d hands on the real pool.
 */
package com.bumptech.glide.load.b.a;

import android.graphics.Bitmap;

public interface c {
    Bitmap a(int width, int height, Bitmap.Config config);
}
