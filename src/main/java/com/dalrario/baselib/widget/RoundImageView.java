/*
 * Draws the view's bitmap clipped to a circle, scaled so the bitmap's shorter side fills the
 * circle's diameter and centred in the padded content area. Drawables that are not bitmaps fall
 * back to ordinary ImageView drawing.
 */
package com.dalrario.baselib.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image as a circle (centre-cropped).
 */
public class RoundImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Only a BitmapDrawable with a bitmap can feed the shader, so any other drawable, or none,
        // is drawn the normal way.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Returns before layout, or when padding eats the whole view, so the scale never comes
        // from a zero size.
        if (w <= 0 || h <= 0) return;
        float size = Math.min(w, h);
        // Example: a 200x100 area with a 400x300 bitmap gives size 100 and scale 100/300, so the
        // bitmap becomes about 133x100.
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        matrix.setScale(scale, scale);
        // For that example the centre is (100,50), so the shift is (100-66.7, 50-50) = (33.3, 0),
        // which centres the bitmap under the circle.
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP repeats the edge pixels, but the circle's radius is half the bitmap's shorter
        // scaled side, so the circle stays inside the scaled bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, size / 2f, paint);
    }
}
