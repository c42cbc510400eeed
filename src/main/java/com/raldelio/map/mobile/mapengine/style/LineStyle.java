/*
 * Holds the stroke settings for one line: colour, alpha, width, cap, join, anti-aliasing, pattern
 * type, dash scale and label, read through getters. The constructor gives the enum fields non-null
 * defaults: BUTT cap, ROUND join and SOLID type. Colour, alpha, width and dash scale start at
 * zero, and antiAlias starts false.
 */
package com.raldelio.map.mobile.mapengine.style;

import android.graphics.Paint;

public class LineStyle {

    private int color = 0;

    private int alpha = 0;

    private float width;

    private Paint.Cap cap;

    private Paint.Join join;

    private boolean antiAlias = false;

    private LineType type;

    private float dashScale;

    private String label;

    public int getColor() {
        return this.color;
    }

    public float getWidth() {
        return this.width;
    }

    public Paint.Cap getCap() {
        return this.cap;
    }

    public boolean isAntiAlias() {
        return this.antiAlias;
    }

    public String getLabel() {
        return this.label;
    }

    public Paint.Join getJoin() {
        return this.join;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public float getDashScale() {
        return this.dashScale;
    }

    public LineStyle() {
        this.cap = Paint.Cap.BUTT;
        this.join = Paint.Join.ROUND;
        this.type = LineType.SOLID;
    }
}
