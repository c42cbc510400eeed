/*
 * Draws a distance scale bar into its own 150x50 bitmap, which draw stamps onto the canvas 5 px
 * from the bottom-left corner. updateScale does the work: it measures metres per pixel along the
 * top edge of the map bounds, treating those bounds as degrees. It then picks the largest round
 * distance whose bar is under 140 px and redraws the bitmap. draw only copies whatever updateScale
 * last rendered.
 */
package com.raldelio.map.mobile.mapengine.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.raldelio.map.mobile.mapengine.Bounds;

import java.util.HashMap;
import java.util.Map;

public class ScaleBar {
    private final MapView mapView;
    private final Bitmap buffer;
    private final Canvas bufferCanvas;
    /**
     * Static paints are shared by every ScaleBar, and each constructor sets them up again through
     * initPaints.
     */
    private static final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint textHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distances in metres, largest first, so the loop in updateScale stops at the longest bar that
     * fits.
     */
    private static final int[] scaleSteps = new int[]{10000000, 5000000, 2000000, 1000000, 500000, 200000, 100000, 50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};
    private boolean visible = true;
    private final Map<ScaleBar.DistanceUnit, String> unitLabels;

    public ScaleBar(MapView mapView) {
        this.mapView = mapView;
        this.buffer = Bitmap.createBitmap(150, 50, Bitmap.Config.ARGB_4444);
        this.bufferCanvas = new Canvas(this.buffer);
        this.unitLabels = new HashMap<>();
        this.initUnitLabels();
        initPaints();
    }

    private static double toRadians(double degrees) {
        return Math.PI * degrees / 180.0D;
    }

    // Great-circle distance in kilometres
    private static double distanceKm(double lonA, double latA, double lonB, double latB) {
        // Spherical law of cosines: acos gives the central angle in radians, and the constant
        // turns it into kilometres.
        return 6371.004D * Math.acos(Math.sin(toRadians(latA)) * Math.sin(toRadians(latB)) + Math.cos(toRadians(latA)) * Math.cos(toRadians(latB)) * Math.cos(toRadians(lonA - lonB)));
    }

    private void drawScale(float sWidth, int n) {
        // The halo is drawn before the line so it shows as a white outline. Every step of at least
        // 1000 m is a whole number of kilometres, so the division below never drops a remainder.
        this.buffer.eraseColor(0);
        this.drawBar(sWidth, haloPaint);
        this.drawBar(sWidth, linePaint);
        String unit;
        if (n < 1000) {
            unit = this.unitLabels.get(ScaleBar.DistanceUnit.METER);
        } else {
            n /= 1000;
            unit = this.unitLabels.get(ScaleBar.DistanceUnit.KILOMETER);
        }

        this.drawLabel(n, unit, textHaloPaint);
        this.drawLabel(n, unit, textPaint);
    }

    private void drawBar(float w, Paint paint) {
        // The bar runs along y 25, with end ticks at x 5 and 5 + w; a bar under 140 px fits in the
        // 150 px bitmap.
        this.bufferCanvas.drawLine(7.0F, 25.0F, 3.0F + w, 25.0F, paint);
        this.bufferCanvas.drawLine(5.0F, 20.0F, 5.0F, 30.0F, paint);
        this.bufferCanvas.drawLine(5.0F + w, 20.0F, 5.0F + w, 30.0F, paint);
    }

    private void drawLabel(int n, String unit, Paint paint) {
        this.bufferCanvas.drawText(String.valueOf(n) + unit, 12.0F, 18.0F, paint);
    }

    private static void initPaints() {
        linePaint.setStrokeWidth(2.0F);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        linePaint.setColor(Color.BLACK);
        haloPaint.setStrokeWidth(5.0F);
        haloPaint.setStrokeCap(Paint.Cap.SQUARE);
        haloPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textPaint.setTextSize(17.0F);
        textPaint.setColor(Color.BLACK);
        textHaloPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textHaloPaint.setStyle(Paint.Style.STROKE);
        textHaloPaint.setColor(Color.WHITE);
        textHaloPaint.setStrokeWidth(2.0F);
        textHaloPaint.setTextSize(17.0F);
    }

    private void initUnitLabels() {
        this.unitLabels.put(ScaleBar.DistanceUnit.METER, "米");
        this.unitLabels.put(ScaleBar.DistanceUnit.KILOMETER, "公里");
    }

    void draw(Canvas canvas) {
        int x = 5;
        // Same 5 px margin from the bottom as from the left.
        int y = this.mapView.getHeight() - this.buffer.getHeight() - x;
        canvas.drawBitmap(this.buffer, x, y, null);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    void updateScale() {
        float mapScale = this.mapView.getMapScale();
        Bounds mapBounds = this.mapView.getMap().getBounds();
        // With no bounds, the previous image is left as it was.
        if (mapBounds != null) {
            // Metres per screen pixel along the top edge of the map
            double width = distanceKm(mapBounds.left, mapBounds.top, mapBounds.right, mapBounds.top) * 1000.0D / (double) (mapBounds.getWidth() * mapScale);
            float factor = 0.0F;
            int n = 0;
            int[] steps = scaleSteps;
            int count = steps.length;

            // Pick the largest step whose bar is shorter than 140 pixels
            for (int i = 0; i < count; ++i) {
                n = steps[i];
                factor = (float) n / (float) width;
                // At 100 m per pixel, the 20000 m step needs 200 px, so 10000 m is chosen at 100
                // px. If no step fits, the loop ends with 1 m and its longer bar.
                if (factor < 140.0F) {
                    break;
                }
            }

            this.drawScale(factor, n);
        } else {
            return;
        }
    }

    public enum DistanceUnit {
        KILOMETER,
        METER;

    }
}
