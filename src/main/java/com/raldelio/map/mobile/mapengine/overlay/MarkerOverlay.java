/*
 * Draws a marker at one map point onto the MapView's offscreen canvas, using the view's shared
 * paint. The point is turned into screen pixels through toScreenX/toScreenY. Then either the icon
 * bitmap is drawn centred there at its own pixel size, or a dot of radius 10 px is drawn. setPoint
 * must come before draw, and the point must be in the same units as the map bounds.
 */
package com.raldelio.map.mobile.mapengine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.raldelio.map.mobile.mapengine.Renderable;
import com.raldelio.map.mobile.mapengine.geo.GeoPoint;
import com.raldelio.map.mobile.mapengine.widget.MapView;

public class MarkerOverlay extends Renderable {

    private GeoPoint point;
    private Bitmap icon;

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public void draw(MapView mapView) {
        Canvas canvas = mapView.getCanvas();
        Paint paint = mapView.getPaint();
        float x = mapView.toScreenX((float)this.point.lon);
        float y = mapView.toScreenY((float)this.point.lat);
        if (this.icon != null) {
            // The icon keeps its natural size: a 32x32 icon at screen (100, 200) fills the
            // rectangle (84, 184) to (116, 216).
            Rect src = new Rect(0, 0, this.icon.getWidth(), this.icon.getHeight());
            float w = this.icon.getWidth();
            float h = this.icon.getHeight();
            float left = x - w / 2.0F;
            float top = y - h / 2.0F;
            RectF dest = new RectF(left, top, left + w, top + h);
            canvas.drawBitmap(this.icon, src, dest, paint);
        } else {
            // No icon: draw a plain dot centered on the point
            canvas.drawCircle(x, y, 10.0F, paint);
        }
    }
}
