package com.raldelio.map.mobile.mapengine.style;

/**
 * Label text style of a layer, which also carries the scale range in which the layer's labels
 * are shown (read by MapLayer.isVisibleAt). Colours of 0 mean "none".
 */
public class TextStyle {

    private float textSize;

    private float textSkew;

    /**
     * Starts at 1, while every other field starts at 0 or false.
     */
    private float textScaleX = 1.0f;

    private int textColor;

    private int outlineColor;

    private int backgroundColor;

    private int borderColor;

    private float borderWidth;

    // label scale range; a bound applies only when its flag is set
    private boolean enabled;
    private boolean minSet;
    private boolean maxSet;
    private float minScale;
    private float maxScale;

    public float getTextSize() {
        return this.textSize;
    }

    public float getTextSkew() {
        return this.textSkew;
    }

    public float getTextScaleX() {
        return this.textScaleX;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public int getOutlineColor() {
        return this.outlineColor;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public float getBorderWidth() {
        return this.borderWidth;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isMinSet() {
        return this.minSet;
    }

    public boolean isMaxSet() {
        return this.maxSet;
    }

    /**
     * Only meaningful when isMinSet returns true.
     */
    public float getMinScale() {
        return this.minScale;
    }

    /**
     * Only meaningful when isMaxSet returns true.
     */
    public float getMaxScale() {
        return this.maxScale;
    }
}
