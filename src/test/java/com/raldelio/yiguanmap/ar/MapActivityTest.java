/*
 * Tests the map screen opened from a scanned map object; its MapView draws the map image and turns
 * taps into region lookups. open() builds the activity with an ArObjectInfo extra, draws the
 * window once and records s0, the scale that fits the image in the view. sx and sy turn image
 * pixels into view coordinates from the view's current origin and scale, so assertions can aim at
 * fixed map spots after any pan or zoom. Touch helpers send synthetic events straight to the
 * MapView, with pauses so separate taps are not read as a double tap.
 */
package com.raldelio.yiguanmap.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raldelio.map.mobile.mapengine.widget.MapView;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The map screen as the scan opens it; assets map/ChinaMap.png (400x300) and map/region.db. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MapActivityTest {
    /**
     * Kept so tests can pause and resume the same activity.
     */
    private ActivityController<MapActivity> ctl;
    private MapView mv;
    /**
     * Fitting scale, the smaller of width/400 and height/300, so the whole image shows; for a 480
     * by 600 view it would be min(1.2, 2.0) = 1.2.
     */
    private float s0;

    private MapActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        ArObjectInfo o = new ArObjectInfo();
        o.setId("b1_2"); o.setName("中国地图"); o.setPage(2); o.setType("map"); o.setSrc("b1/map/");
        // Creates the folder the object's src points at, so it exists when the screen starts.
        new File(GeneralUtils.getDataRootPath(app) + "b1/map/").mkdirs();
        Intent i = new Intent(app, MapActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("Object", o);
        i.putExtras(b);
        ctl = Robolectric.buildActivity(MapActivity.class, i).setup();
        mv = ctl.get().findViewById(R.id.mv_main);
        // A first full draw runs before the view's width and height are read for s0.
        shot();
        s0 = Math.min(mv.getWidth() / 400f, mv.getHeight() / 300f);
        return ctl.get();
    }

    /** The window as drawn, cropped to the map view. */
    private Bitmap shot() {
        View d = ctl.get().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(bm));
        int[] at = new int[2];
        mv.getLocationInWindow(at);
        // Crops the window image to the map view's rectangle, so pixel positions match view
        // coordinates.
        return Bitmap.createBitmap(bm, at[0], at[1], mv.getWidth(), mv.getHeight());
    }

    /** Screen x/y of an image pixel. */
    private float sx(float px) { return mv.origin.x + px * mv.getMapScale(); }
    /**
     * Same rule as sx: with origin.y 100 and scale 1.2, image row 80 lands at 100 + 96 = 196.
     */
    private float sy(float py) { return mv.origin.y + py * mv.getMapScale(); }

    private void touch(int action, float x, float y) {
        // A single-pointer event whose down time and event time are both now, with no meta state.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        mv.dispatchTouchEvent(e);
        e.recycle();
        // Idling runs anything the view posted in response, before the next event is sent.
        ShadowLooper.idleMainLooper();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Second finger at (100 + x1, 300) while the first stays at (100, 300). */
    private void second(int action, float x1) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1, so the view can tell the
        // fingers apart.
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 100; pc[0].y = pc[1].y = 300; pc[1].x = 100 + x1;
        long t = SystemClock.uptimeMillis();
        // Two pointers, x and y precision 1, and zero for meta state, buttons, device, edge flags,
        // source and flags.
        MotionEvent e = MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        mv.dispatchTouchEvent(e);
        e.recycle();
    }

    private void pinch(float from, float to) throws InterruptedException {
        pause();
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        // The pointer index sits in the action's upper bits, marking pointer 1 as the finger going
        // down.
        second(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from);
        // The second finger moves from offset from to offset to, so the span between fingers
        // changes by to/from; 100 to 200 doubles it.
        second(MotionEvent.ACTION_MOVE, to);
        second(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to);
        touch(MotionEvent.ACTION_UP, 100, 300);
    }

    private static void pause() throws InterruptedException {
        Thread.sleep(400); // longer than the double-tap timeout
    }

    @Test
    public void mapIsFittedAndATapOpensTheRegionUnderIt() throws Exception {
        MapActivity a = open();
        // The screen opens at the fitted scale with the image centred: each origin coordinate is
        // half the space left over on that axis.
        assertEquals(s0, mv.getMapScale(), 1e-4);
        assertEquals((mv.getWidth() - 400 * s0) / 2, mv.origin.x, 0.5);
        assertEquals((mv.getHeight() - 300 * s0) / 2, mv.origin.y, 0.5);
        Bitmap bm = shot();
        assertEquals(0xFFE57373, bm.getPixel((int) sx(304), (int) sy(80)));  // 北京市
        assertEquals(0xFFF5F0E1, bm.getPixel((int) sx(250), (int) sy(100))); // background

        pause();
        // A tap on background starts no screen.
        tap(sx(250), sy(100));
        assertNull(shadowOf(a).getNextStartedActivity());
        pause();
        tap(sx(304), sy(80));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ResDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("110000", next.getStringExtra("Code"));
        assertEquals("北京市", next.getStringExtra("Name"));
        // The scanned object is passed on with the same id in the Object extra.
        assertEquals("b1_2", ((ArObjectInfo) next.getSerializableExtra("Object")).getId());
        pause();
        tap(sx(368), sy(262)); // locked until the screen resumes
        assertNull(shadowOf(a).getNextStartedActivity());
        // Pausing and resuming the activity releases the lock left by the previous tap.
        ctl.pause().resume();
        pause();
        tap(sx(368), sy(262)); // code 900000: stored in pixels, not x8
        assertEquals("南海诸岛", shadowOf(a).getNextStartedActivity().getStringExtra("Name"));
    }

    @Test
    public void pansAndZoomsWithControlsDoubleTapAndPinchWithinLimits() throws Exception {
        open();
        // drag left: the first moves are the touch slop, then each move pans
        float x0 = mv.origin.x, y0 = mv.origin.y;
        pause();
        touch(MotionEvent.ACTION_DOWN, 240, 300);
        for (int k = 1; k <= 5; k++) touch(MotionEvent.ACTION_MOVE, 240 - 10 * k, 300);
        touch(MotionEvent.ACTION_UP, 190, 300);
        // Five moves of 10 px each end 50 px left, but the origin moves only 20, so the first 30
        // px went into the slop.
        assertEquals(x0 - 20, mv.origin.x, 1e-3);
        assertEquals(y0, mv.origin.y, 1e-3);

        // The zoom control is the map view's first child, and its buttons use the platform's
        // zoomIn and zoomOut ids.
        ViewGroup zc = (ViewGroup) mv.getChildAt(0);
        View in = zc.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
        View out = zc.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
        // The control must be laid out inside the map view's bounds.
        assertTrue(zc.getRight() <= mv.getWidth() && zc.getBottom() <= mv.getHeight() && zc.getWidth() > 0);
        in.performClick();
        // One zoom-in press doubles the scale.
        assertEquals(2 * s0, mv.getMapScale(), 1e-4);
        // Nine doublings would pass 20, so the scale is capped there and zoom-in is disabled.
        for (int k = 0; k < 8; k++) in.performClick();
        assertEquals(20f, mv.getMapScale(), 1e-4); // MapActivity's max
        assertFalse(in.isEnabled());
        // Ten halvings from 20 would go below s0, so landing exactly on s0 shows the fitted scale
        // is the minimum; zoom-in is enabled again.
        for (int k = 0; k < 10; k++) out.performClick();
        assertEquals(s0, mv.getMapScale(), 1e-4);
        assertTrue(in.isEnabled());

        pause();
        // Two taps at one point, inside the double-tap timeout, zoom from s0 to 1.5 s0.
        tap(240, 300);
        tap(240, 300);
        assertEquals(1.5f * s0, mv.getMapScale(), 1e-4);

        // The finger span grows from 100 to 200, a factor of 2, so the scale goes from 1.5 s0 to 3
        // s0.
        pinch(100, 200);
        assertEquals(3 * s0, mv.getMapScale(), 1e-3);
    }
}
