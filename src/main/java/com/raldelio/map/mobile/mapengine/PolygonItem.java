/*
 * Draws a name as a text label at a map point. The point is projected to screen coordinates and
 * skipped if it is off screen. Otherwise the name is drawn centered there with an optional rounded
 * background and border, using text settings and colors from the TextStyle that the layer returns
 * from getScaleLimit.
 */
package com.raldelio.map.mobile.mapengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.map.mobile.mapengine.style.MapLayer;
import com.raldelio.map.mobile.mapengine.style.TextStyle;
import com.raldelio.map.mobile.mapengine.widget.MapView;

public class PolygonItem extends MapElement {
    private float x;
    private float y;

    public PolygonItem(String name, float x, float y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    @Override
    public void draw(MapView mapView, MapLayer mapLayer) {
        float screenX = mapView.toScreenX(this.x);
        float screenY = mapView.toScreenY(this.y);
        // Points exactly on the view's edges still count as on screen.
        if (!(screenX < 0.0f) && !(screenX > mapView.getWidth()) && !(screenY < 0.0f) && !(screenY > mapView.getHeight())) {
            // The Paint is shared through the MapView, so its style, typeface and text settings
            // are set again on each draw.
            Paint paint = mapView.getPaint();
            Canvas canvas = mapView.getCanvas();
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.SANS_SERIF);
            TextStyle textStyle = mapLayer.getScaleLimit();
            paint.setTextSize(textStyle.getTextSize());
            paint.setTextSkewX(textStyle.getTextSkew());
            float scaleX = textStyle.getTextScaleX();
            paint.setTextScaleX(scaleX);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            // For example, a text height of 20 and a scale of 1 give a padding of 15. A quarter of
            // it, 3.75, is added on each side of the text bounds, and the box also extends 2.5
            // above and 5 below.
            float horizontalPadding = scaleX * (0.75f * textHeight);
            Rect rect = new Rect();
            paint.getTextBounds(this.name, 0, this.name.length(), rect);
            // label background around the text bounds
            RectF rectF = new RectF(screenX - rect.width() / 2.0f - horizontalPadding / 4.0f, screenY - rect.height() / 2.0f - textHeight / 8.0f,
                    horizontalPadding / 4.0f + (rect.width() / 2.0f + screenX), textHeight / 4.0f + (rect.height() / 2.0f + screenY));
            int cornerRadius = DisplayUtil.dpToPx(mapView.getContext(), 3.0f);
            int backgroundColor = textStyle.getBackgroundColor();
            // A color of 0 means no background, and the border is drawn only on top of a
            // background.
            if (backgroundColor != 0) {
                paint.setColor(backgroundColor);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
                int borderColor = textStyle.getBorderColor();
                if (borderColor != 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(borderColor);
                    paint.setStrokeWidth(textStyle.getBorderWidth());
                    canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
                }
            }
            int textColor = textStyle.getTextColor();
            int outlineColor = textStyle.getOutlineColor();
            // The baseline sits half the text height below the point, so with center alignment the
            // text sits roughly centered on it.
            TextRenderer.drawText(this.name, canvas, paint, screenX, screenY + rect.height() / 2.0f, textColor, outlineColor);
        }
    }
}
