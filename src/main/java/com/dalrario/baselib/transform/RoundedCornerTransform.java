package com.dalrario.baselib.transform;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.b.a.c;
import com.bumptech.glide.load.resource.bitmap.d;

public class RoundedCornerTransform extends d {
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
    protected Bitmap a(c pool, Bitmap bitmap, int i, int i2) {
        return roundBitmap(pool, bitmap);
    }

    @Override
    public String a() {
        // Includes the rounded radius, so radius 10.0 appends "10" and different radii give
        // different strings.
        return getClass().getName() + Math.round(radius);
    }

    /**
     * Returns null for a null input. The output always has the source's size in ARGB_8888.
     */
    private static Bitmap roundBitmap(c pool, Bitmap bitmap) {
        Bitmap result;
        if (bitmap == null) {
            return null;
        }
        // reuse a pooled bitmap when one is available
        Bitmap pooled = pool.a(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (pooled == null) {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            result = pooled;
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // CLAMP only matters outside the bitmap, and the rect matches the bitmap size exactly.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return result;
    }
}
