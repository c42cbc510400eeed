package com.raldelio.map.mobile.mapengine.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Zoom-in/zoom-out buttons added as a child of the MapView, in its bottom-right corner (modelled
 * on mapsforge's MapZoomControls). Each button zooms about the view centre; MapView clamps the
 * scale, and a button is disabled once the scale reaches its limit.
 */
public class ZoomControls {
    /**
     * Each zoom-in press doubles the scale and each zoom-out press halves it.
     */
    private static final float ZOOM_STEP = 2.0F;
    private final MapView mapView;
    private final android.widget.ZoomControls controls;
    private float minScale;
    private float maxScale;

    public ZoomControls(Context context, final MapView mapView) {
        this.mapView = mapView;
        // The limits are copied once here; later changes must come through setMinScale and
        // setMaxScale.
        this.minScale = mapView.getMinMapScale();
        this.maxScale = mapView.getMaxMapScale();
        this.controls = new android.widget.ZoomControls(context);
        this.controls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.zoomCenter(ZOOM_STEP);
            }
        });
        this.controls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.zoomCenter(1.0F / ZOOM_STEP);
            }
        });
        mapView.addView(this.controls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setCurrentScale(float scale) {
        // Strict comparisons, so a scale equal to a limit disables that button. Setting new limits
        // does not update the buttons until this is called again.
        this.controls.setIsZoomInEnabled(scale < this.maxScale);
        this.controls.setIsZoomOutEnabled(scale > this.minScale);
    }

    public void setMaxScale(float scale) {
        this.maxScale = scale;
    }

    public void setMinScale(float scale) {
        this.minScale = scale;
    }

    public void setControlsVisible(boolean visible) {
        this.controls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void measureControls(int widthMeasureSpec, int heightMeasureSpec) {
        this.controls.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getControlsWidth() {
        return this.controls.getMeasuredWidth();
    }

    public int getControlsHeight() {
        return this.controls.getMeasuredHeight();
    }

    /** Lays the controls out in the bottom-right corner; the arguments are the MapView's edges in its parent. */
    public void onParentLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = this.controls.getMeasuredWidth();
        int h = this.controls.getMeasuredHeight();
        // Child coordinates are relative to the MapView, so subtracting left and top gives its own
        // width and height. Example: a 1080x1800 MapView and 300x120 controls give the box
        // (780,1680)-(1080,1800).
        this.controls.layout(right - left - w, bottom - top - h, right - left, bottom - top);
    }
}
