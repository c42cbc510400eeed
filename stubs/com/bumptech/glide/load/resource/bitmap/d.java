/*
 * Stand-in for Glide 3's BitmapTransformation under its shrunk name "d". It extends
 * com.bumptech.glide.load.resource.bitmap.BitmapTransformation (glide 3.7.0):
 * a(c, Bitmap, int, int) = transform(BitmapPool, Bitmap, outWidth, outHeight), a() = getId().
 */
package com.bumptech.glide.load.resource.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.b.a.c;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public abstract class d extends BitmapTransformation {

    public d(Context context) {
        super(context);
    }

    protected abstract Bitmap a(c pool, Bitmap toTransform, int outWidth, int outHeight);

    public abstract String a();

    @Override
    protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return a(pool::get, toTransform, outWidth, outHeight);
    }

    @Override
    public final String getId() {
        return a();
    }
}
