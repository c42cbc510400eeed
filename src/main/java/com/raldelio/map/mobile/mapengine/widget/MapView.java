/*
 * A ViewGroup that renders the map model into an offscreen bitmap and copies it to the screen,
 * adding zoom controls, a scale bar and an optional location marker. Two fields tie map units to
 * screen pixels: origin, the screen corner of the map bounds, and scale, pixels per map unit.
 * toScreenX/Y and toMapX/Y are exact inverses built on them, and panning, zooming, fitting and the
 * level setters all work by moving them. Touch events go to TouchHandler, whose mode tells onDraw
 * whether to render fully or to shift or stretch the last buffer.
 */
package com.raldelio.map.mobile.mapengine.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.raldelio.map.mobile.mapengine.BitmapTileLayer;
import com.raldelio.map.mobile.mapengine.Bounds;
import com.raldelio.map.mobile.mapengine.MapFeature;
import com.raldelio.map.mobile.mapengine.MapLayer;
import com.raldelio.map.mobile.mapengine.SqliteTileLayer;
import com.raldelio.map.mobile.mapengine.TileLayer;
import com.raldelio.map.mobile.mapengine.gesture.TouchHandler;
import com.raldelio.map.mobile.mapengine.geo.GeoPoint;
import com.raldelio.map.mobile.mapengine.overlay.MarkerOverlay;
import com.raldelio.map.mobile.mapengine.projection.DisplayUtil;
import com.raldelio.map.mobile.mapengine.projection.MercatorProjection;

public class MapView extends ViewGroup {
    private ZoomControls zoomControls;
    private ScaleBar scaleBar;
    private TouchHandler touchHandler;
    private GestureDetector gestureDetector;
    /**
     * When true, larger map y is drawn higher on screen, so bounds.top + height lands at origin.y.
     */
    public boolean yInverted = true;
    /**
     * Screen pixels per map unit; every coordinate conversion multiplies or divides by it.
     */
    private float scale = 1.0F;
    /**
     * Zero means no lower limit, and zoomAt skips the floor check in that case; fitMap sets it to
     * the fitted scale.
     */
    private float minScale = 0.0F;
    public boolean limitMaxScale = true;
    private float maxScale = 2.0F;
    /**
     * Screen position of the top-left corner of the rectangle the map bounds cover, which spans
     * origin to origin + bounds size × scale.
     */
    public PointF origin;
    /**
     * Set by requestFit and consumed by the next onDraw, once the view has a real size.
     */
    private boolean pendingFit = false;
    /**
     * In mode 1, zoomAt multiplies the scale freely; any other value steps through levelScales,
     * and setMapScale snaps to a level only in mode 2.
     */
    private int displayMode = 1;
    /**
     * Each entry is a reciprocal scale, since scale = 1 / entry. zoomAt treats a higher index as
     * further zoomed in, so entries are expected to shrink as the index grows. Must be non-null in
     * level mode.
     */
    public double[] levelScales = null;
    /**
     * Current index into levelScales; zoomAt moves it by one step per call.
     */
    private int levelIndex = 0;
    /**
     * Set once a tile layer is added; from then on, level scales in zoomAt are multiplied by
     * densityScale.
     */
    private boolean scaleLocked = false;
    /**
     * Display factor from DisplayUtil; level scales are multiplied by it, and levelForScale
     * divides it back out.
     */
    public float densityScale = 1.0F;
    /**
     * Image of the last full render, reused as-is while dragging or pinching.
     */
    public Bitmap buffer = null;
    /**
     * Null until the first onDraw, so getCanvas and the location marker see null before then.
     */
    private Canvas bufferCanvas = null;
    private Paint paint = null;
    private Context context = null;
    private MapLayer mapModel = null;
    /**
     * When true, each full redraw also draws the location marker.
     */
    private boolean showLocation = false;
    private MarkerOverlay locationMarker = null;
    private LocationManager locationManager = null;
    private Location lastLocation = null;
    private OnMapScaleChangeListener scaleChangeListener = null;
    private MapView.OnMapRefreshListener refreshListener = null;
    private MapView.OnMapClickListener clickListener = null;

    public MapView(Context context) {
        super(context);
        this.init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Shared by both constructors; setWillNotDraw(false) is needed for onDraw to run on a
     * ViewGroup.
     */
    private void init(Context context) {
        this.context = context;
        this.setFocusable(true);
        this.setWillNotDraw(false);
        this.zoomControls = new ZoomControls(context, this);
        this.scaleBar = new ScaleBar(this);
        this.touchHandler = new TouchHandler(context, this);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        this.densityScale = DisplayUtil.getDensity(context);
        this.origin = new PointF(0.0F, 0.0F);
        // Conversions, panning, zooming and fitting all read this model's bounds, so setMapExtent
        // should come before them.
        this.mapModel = new MapLayer();
        this.paint = new Paint();
        this.paint.setColor(Color.BLACK);
        this.paint.setStrokeWidth(1.0F);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setAntiAlias(true);
    }

    /**
     * Projects the last known location to Mercator and draws the marker into the offscreen buffer
     * canvas, not the screen canvas.
     */
    private void updateLocationMarker() {
        if (this.locationMarker != null) {
            GeoPoint point;
            // Each axis gets a fresh random offset in [0, 10) degrees from the fixed base point,
            // so the point moves on every call.
            if (this.lastLocation == null) {
                // Without a known location, use a random point near the default position
                double lon = 116.36000061035156 + Math.random() * 10.0D;
                double lat = 39.91999816894531 + Math.random() * 10.0D;
                point = new GeoPoint(lon, lat);
                // Projected before storing, because MarkerOverlay passes lon and lat straight to
                // toScreenX/Y as map units.
                double[] mxy = MercatorProjection.project(point.lon, point.lat);
                point = new GeoPoint(mxy[0], mxy[1]);
            } else {
                double[] mxy = MercatorProjection.project(this.lastLocation.getLongitude(), this.lastLocation.getLatitude());
                point = new GeoPoint(mxy[0], mxy[1]);
            }

            // Before the first onDraw there is no buffer canvas, so the marker is skipped.
            if (this.getCanvas() != null) {
                this.locationMarker.setPoint(point);
                this.locationMarker.draw(this);
            }
        }
    }

    /**
     * Chooses the smaller axis ratio so the whole bounds fit, then centres them. Example: a
     * 1000x500 view with 200x200 bounds gives ratios 5 and 2.5, so scale is 2.5; the map spans 500
     * px, giving origin (250, 0).
     */
    private void fitMap() {
        int w = this.getWidth();
        int h = this.getHeight();
        float scaleX = (float) w / this.mapModel.bounds.getWidth();
        float scaleY = (float) h / this.mapModel.bounds.getHeight();
        if (scaleX < scaleY) {
            this.scale = scaleX;
        } else {
            this.scale = scaleY;
        }

        // From here on, zoomAt will not zoom out past the fitted view.
        this.minScale = this.scale;
        float mw = this.mapModel.bounds.getWidth() * this.scale;
        float mh = this.mapModel.bounds.getHeight() * this.scale;
        this.origin.x = ((float) w - mw) / 2.0F;
        this.origin.y = ((float) h - mh) / 2.0F;
        if (this.scaleChangeListener != null) {
            this.scaleChangeListener.onMapScaleChanged(this.scale);
        }

    }

    /**
     * Removes the density factor, converts the scale to map units per pixel (ds), and returns the
     * first index whose entry is at most ds, or the last index if none is. levelScales must be
     * non-null.
     */
    private int levelForScale(float scale) {
        scale /= this.densityScale;
        int count = this.levelScales.length;
        int maxIndex = count - 1;
        float ds = 1.0F / scale;

        // With levels {4, 2, 1}, density 1 and scale 0.4, ds is 2.5 and index 1 is returned; scale
        // 2 gives ds 0.5, so no entry qualifies and index 2 is returned.
        for (int i = 0; i < this.levelScales.length; ++i) {
            if (this.levelScales[i] <= (double) ds) {
                return i;
            }
        }

        return maxIndex;
    }

    /**
     * With origin.x 50, bounds.left 100 and scale 2, map x 130 gives 50 + 30 × 2 = 110.
     */
    public float toScreenX(float mX) {
        return this.origin.x + (mX - this.mapModel.getBounds().left) * this.scale;
    }

    /**
     * Deferred because getWidth and getHeight can be 0 before layout.
     */
    public void requestFit() {
        this.pendingFit = true;
    }

    /**
     * Moves the map, then clamps it so its left/top edge never passes the view centre and its
     * right/bottom edge never falls short of it. It does not request a redraw itself.
     */
    public void panBy(float dx, float dy) {
        this.origin.x = this.origin.x + dx;
        this.origin.y = this.origin.y + dy;

        // In an 800 px view with a 1000 px wide map, origin.x 500 clamps to 400, and origin.x -700
        // becomes 400 - 1000 = -600. getWidth() / 2 is integer division, so odd widths round down.
        if (this.origin.x > (float) (this.getWidth() / 2)) {
            this.origin.x = (float) (this.getWidth() / 2);
        }

        if (this.origin.y > (float) (this.getHeight() / 2)) {
            this.origin.y = (float) (this.getHeight() / 2);
        }

        float scale = this.scale;
        if (this.origin.x + this.mapModel.getBounds().getWidth() * scale < (float) (this.getWidth() / 2)) {
            this.origin.x = (float) (this.getWidth() / 2) - this.mapModel.getBounds().getWidth() * scale;
        }

        if (this.origin.y + this.mapModel.getBounds().getHeight() * scale < (float) (this.getHeight() / 2)) {
            this.origin.y = (float) (this.getHeight() / 2) - scale * this.mapModel.getBounds().getHeight();
        }

    }

    public void zoomAt(final float ds, final PointF point) {
        // The fraction of the map width and height lying left of and above the focus point,
        // captured before the scale changes.
        float xRate = (point.x - this.origin.x) / (this.mapModel.getBounds().getWidth() * this.scale);
        float yRate = (point.y - this.origin.y) / (this.mapModel.getBounds().getHeight() * this.scale);
        if (this.getMapDisplayMode() == 1) {
            this.scale = this.scale * ds;
        } else {
            // Only the direction of ds matters here: the index moves one step and stops at the
            // array ends. ds of exactly 1 counts as zooming out.
            if (ds > 1.0F) {
                if (this.levelIndex < this.levelScales.length - 1) {
                    ++this.levelIndex;
                }
            } else if (this.levelIndex > 0) {
                --this.levelIndex;
            }

            this.scale = (float) (1.0D / this.levelScales[this.levelIndex]);
            if (this.scaleLocked) {
                // The plain reciprocal assignment just above is replaced whenever a tile layer has
                // locked the scale.
                this.scale = (float) (1.0D / this.levelScales[this.levelIndex]) * this.densityScale;
            }
        }

        if (this.limitMaxScale && this.scale > this.getMaxMapScale()) {
            this.scale = this.getMaxMapScale();
        }

        // A minScale of 0 disables the floor.
        if (this.minScale != 0.0F) {
            if (this.scale < this.getMinMapScale()) {
                this.scale = this.getMinMapScale();
            }
        }

        // Listeners are told the new scale before origin is recomputed below.
        this.zoomControls.setCurrentScale(this.scale);
        if (this.scaleChangeListener != null) {
            this.scaleChangeListener.onMapScaleChanged(this.scale);
        }

        // Keeps the focus point fixed on screen. With origin.x 0, map width 100, scale 2 and focus
        // 50, xRate is 0.25; ds 2 gives scale 4, so origin.x becomes 50 - 100 = -50, and screen x
        // 50 still maps to map x 25.
        this.origin.x = point.x - xRate * (this.mapModel.getBounds().getWidth() * this.scale);
        this.origin.y = point.y - yRate * (this.mapModel.getBounds().getHeight() * this.scale);
        // postInvalidate may be called off the UI thread.
        this.postInvalidate();
    }

    public void addElement(MapFeature element) {
        this.mapModel.addFeature(element);
        // Adding any tile layer switches level zooming to density-scaled values.
        if (element instanceof BitmapTileLayer || element instanceof SqliteTileLayer || element instanceof TileLayer) {
            this.scaleLocked = true;
        }
    }

    public float toScreenY(float y) {
        if (this.yInverted) {
            // With bounds top 0, height 100, scale 2 and origin.y 10, map y 30 gives 10 + (100 -
            // 30) × 2 = 150.
            y = this.origin.y + (this.mapModel.getBounds().getHeight() - (y - this.mapModel.getBounds().top)) * this.scale;
        } else {
            y = this.origin.y + (y - this.mapModel.getBounds().top) * this.scale;
        }

        return y;
    }

    public void refresh() {
        // invalidate must run on the UI thread, so other threads queue the redraw instead.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            this.invalidate();
        } else {
            this.postInvalidate();
        }

    }

    public float toMapX(float screenX) {
        // Inverse of toScreenX; a scale of 0 would divide by zero.
        return (screenX - this.origin.x) / this.scale + this.mapModel.getBounds().left;
    }

    public float toMapY(float screenY) {
        // Inverse of toScreenY in both orientations: feeding it toScreenY(y) returns y.
        return this.yInverted ? this.mapModel.getBounds().getHeight() - (screenY - this.origin.y) / this.scale + this.mapModel.getBounds().top : (screenY - this.origin.y) / this.scale + this.mapModel.getBounds().top;
    }

    public void zoomCenter(float s) {
        // Integer halves of the view size form the focus point, matching the centre that panBy
        // uses.
        PointF center = new PointF((float) (this.getWidth() / 2), (float) (this.getHeight() / 2));
        this.zoomAt(s, center);
    }

    /**
     * Null until the first onDraw creates the buffer.
     */
    public Canvas getCanvas() {
        return this.bufferCanvas;
    }

    public MapLayer getMap() {
        return this.mapModel;
    }

    public MapView.OnMapClickListener getMapClickListener() {
        return this.clickListener;
    }

    public int getMapDisplayMode() {
        return this.displayMode;
    }

    public int getMapLevelCount() {
        // Returns 0 when no levels are set, rather than failing on null.
        return this.levelScales != null ? this.levelScales.length : 0;
    }

    public float getMapScale() {
        return this.scale;
    }

    public ScaleBar getMapScaleBar() {
        return this.scaleBar;
    }

    public ZoomControls getMapZoomControls() {
        return this.zoomControls;
    }

    public float getMaxMapScale() {
        return this.maxScale;
    }

    public float getMinMapScale() {
        return this.minScale;
    }

    public Paint getPaint() {
        return this.paint;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.paint != null && this.mapModel != null) {
            // Fitting happens here because the view's size is known at draw time.
            if (this.pendingFit) {
                this.fitMap();
                this.pendingFit = false;
            }

            // Created at the first drawn size, and again whenever the size changes.
            if (this.buffer == null || this.buffer.getWidth() != this.getWidth() || this.buffer.getHeight() != this.getHeight()) {
                // Bitmap.createBitmap rejects a zero width or height, so this step requires a
                // laid-out view.
                this.buffer = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
                this.bufferCanvas = new Canvas(this.buffer);
            }

            // 0: full redraw, 1: dragging (shift buffer), 2: pinching (scale buffer)
            int mode = this.touchHandler.getMode();
            RectF dest;
            float currentDy;
            float currentDx;
            if (mode == 0) {
                // A full render: clear to white, let the model draw into the buffer, then copy the
                // buffer to the screen.
                this.bufferCanvas.drawColor(Color.WHITE);
                this.mapModel.draw(this, this.bufferCanvas, this.paint, this.origin, this.scale, this.getWidth(), this.getHeight(), this.context);
                canvas.drawBitmap(this.buffer, 0.0F, 0.0F, this.paint);
                if (this.showLocation) {
                    this.updateLocationMarker();
                }
            } else if (mode == 1) {
                if (this.buffer != null) {
                    // Dragging shifts the last rendered image by the finger's travel; the map is
                    // not rendered again until the mode returns to 0.
                    canvas.drawBitmap(this.buffer, this.touchHandler.offset.x - this.touchHandler.dragStart.x, this.touchHandler.offset.y - this.touchHandler.dragStart.y, this.paint);
                }
            } else if (mode == 2 && this.buffer != null) {
                Rect src = new Rect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                currentDx = this.touchHandler.pinchCurrent.x - this.touchHandler.downPoint.x;
                currentDy = this.touchHandler.pinchCurrent.y - this.touchHandler.downPoint.y;
                float startDx = this.touchHandler.pinchStart.x - this.touchHandler.downPoint.x;
                float startDy = this.touchHandler.pinchStart.y - this.touchHandler.downPoint.y;
                // The stretch factor is the current distance from downPoint divided by the
                // starting one; a distance growing from 100 to 150 gives 1.5, so an 800 px buffer
                // becomes 1200 px wide.
                float scale = (float) (Math.sqrt((double) (currentDx * currentDx + currentDy * currentDy)) / Math.sqrt((double) (startDx * startDx + startDy * startDy)));
                float w = (float) this.buffer.getWidth() * scale;
                float h = (float) this.buffer.getHeight() * scale;
                float centerX = (this.touchHandler.pinchStart.x + this.touchHandler.downPoint.x) / 2.0F;
                float centerY = (this.touchHandler.pinchStart.y + this.touchHandler.downPoint.y) / 2.0F;
                // Keeps the pinch centre fixed: with centre x 400 in an 800 px buffer stretched to
                // 1200, left is 400 - 600 = -200, and buffer pixel 400 still lands at screen x
                // 400.
                float left = centerX - centerX / (float) src.width() * w;
                float top = centerY - centerY / (float) src.height() * h;
                dest = new RectF(left, top, left + w, top + h);
                canvas.drawBitmap(this.buffer, src, dest, this.paint);
            }

            // Drawn on the screen canvas after the map, so drag and pinch offsets do not move it.
            if (this.scaleBar.isVisible()) {
                this.scaleBar.updateScale();
                this.scaleBar.draw(canvas);
            }

            // Called on every frame, including drag and pinch frames.
            if (this.refreshListener != null) {
                this.refreshListener.onMapRefresh();
            }

        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is handed entirely to the zoom controls.
        this.zoomControls.onParentLayout(changed, left, top, right, bottom);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The controls may size up to the view size.
        this.zoomControls.measureControls(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
        // Uses the spec size whatever its mode, and grows it to the controls' size when they are
        // larger.
        int wSpec = Math.max(MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getControlsWidth());
        int hSpec = Math.max(MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getControlsHeight());
        this.setMeasuredDimension(wSpec, hSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event, but only TouchHandler's result decides whether the
        // event is consumed.
        this.gestureDetector.onTouchEvent(event);
        return this.touchHandler.onTouchEvent(event);
    }

    public void setAntiAlias(boolean aa) {
        this.paint.setAntiAlias(aa);
    }

    public void setBuiltInZoomControls(boolean on) {
        this.zoomControls.setControlsVisible(on);
    }

    public void setLevel(int level) {
        // Unlike setMapLevel, it skips the null check and the listener; level must be a valid
        // index.
        this.levelIndex = level;
        this.scale = (float) (1.0D / this.levelScales[level]) * this.densityScale;
    }

    public void setMapExtent(Bounds r) {
        // These bounds anchor every coordinate conversion, the fit and the scale bar.
        this.mapModel.setBounds(r);
    }

    public void setMapLevel(int level) {
        // Ignored when no levels are set.
        if (this.levelScales != null) {
            this.levelIndex = level;
            this.scale = (float) (1.0D / this.levelScales[this.levelIndex]) * this.densityScale;
            if (this.scaleChangeListener != null) {
                this.scaleChangeListener.onMapScaleChanged(this.scale);
            }
        }

    }

    public void setMapScale(float scale) {
        // Cancels a pending fit so the next onDraw does not overwrite this scale. No listener is
        // notified.
        this.pendingFit = false;
        this.scale = scale;
        if (this.displayMode == 2) {
            // With levels {4, 2, 1} and density 2, scale 1 becomes 0.5, ds 2 and index 1, and the
            // scale is snapped back to 0.5 × 2 = 1.
            this.levelIndex = this.levelForScale(scale);
            this.scale = (float) (1.0D / this.levelScales[this.levelIndex]) * this.densityScale;
        }
    }

    public void setMapScaleChangeimpl(OnMapScaleChangeListener listener) {
        this.scaleChangeListener = listener;
    }

    public void setMaxMapScale(float scale) {
        // Also passed to the zoom controls so their range matches.
        this.maxScale = scale;
        this.zoomControls.setMaxScale(scale);
    }

    public void setMinMapScale(float scale) {
        // Passing 0 turns off the zoom-out floor in zoomAt.
        this.minScale = scale;
        this.zoomControls.setMinScale(scale);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnMapRefreshListener(OnMapRefreshListener listener) {
        this.refreshListener = listener;
    }


    /**
     * Stored and returned through getMapClickListener.
     */
    public interface OnMapClickListener {
        void onMapClick(MotionEvent event);
    }

    /**
     * Called at the end of every onDraw pass that draws.
     */
    public interface OnMapRefreshListener {
        void onMapRefresh();
    }

    /**
     * Called from fitMap, zoomAt and setMapLevel with the new scale.
     */
    public interface OnMapScaleChangeListener {
        void onMapScaleChanged(float scale);
    }
}
