/*
 * A Glide bitmap transformation that copies each loaded bitmap into an ARGB_8888 bitmap of the
 * same size and paints it as a rounded rectangle. It uses the static radius set by the latest
 * constructor call. getId builds that radius into the id, so images transformed with different
 * radii get different ids.
 */
package com.dalrario.baselib.transform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornerTransform extends BitmapTransformation {
    private static float radius = 0.0f;

    /**
     * radius is static, so every instance uses the value from the most recent construction. For
     * example, density 2.0 and radiusDp 5 give 10.0.
     */
    public RoundedCornerTransform(Context context, int radiusDp) {
        super(context);
        radius = Resources.getSystem().getDisplayMetrics().density * radiusDp;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; the result keeps the size of the source bitmap.
        return roundBitmap(pool, bitmap);
    }

    @Override
    public String getId() {
        // The radius is rounded for the id, e.g. 10.0 becomes "10", so radii that round to the
        // same whole number share an id.
        return getClass().getName() + Math.round(radius);
    }

    private static Bitmap roundBitmap(BitmapPool pool, Bitmap bitmap) {
        Bitmap result;
        if (bitmap == null) {
            return null;
        }
        // reuse a pooled bitmap when one is available
        Bitmap pooled = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (pooled == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            result = pooled;
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader paints the source pixels inside the rounded shape. CLAMP only matters past
        // the bitmap's edges, and the rectangle never reaches past them.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }
}
