/*
 * String-keyed contract for checking and storing bitmaps.
 */
package com.raldelio.map.mobile.mapengine.cache;

import android.graphics.Bitmap;

public interface BitmapCache {

    public boolean contains(String key);
    public void put(String key, Bitmap bitmap);
}
