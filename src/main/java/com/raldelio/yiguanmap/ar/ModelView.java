/*
 * Draws the model of the hosting ResDetailActivity as filled triangles, with no depth buffer. Each
 * draw centres the vertices on their bounding box, turns them by yaw about the vertical axis and
 * then by pitch about the horizontal axis, and projects them flat onto the view's centre.
 * Triangles are painted in ascending order of summed depth, so later ones cover earlier ones, and
 * each is shaded by how squarely it faces the screen. Dragging changes yaw and pitch and asks for
 * a redraw.
 */
package com.raldelio.yiguanmap.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.raldelio.yiguanmap.render.ModelLoader;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Draws the model of the ResDetailActivity it belongs to (its public modelLoader, once modelReady):
 * the triangles turned by yaw/pitch, projected flat around the view's centre, far ones first and
 * shaded by how much they face the viewer. Dragging turns the model.
 */
public class ModelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float yaw = 30f;
    private float pitch = 20f;
    private float lastX;
    private float lastY;

    public ModelView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view assumes it is hosted by a ResDetailActivity. Any other context makes this cast
        // fail.
        ResDetailActivity activity = (ResDetailActivity) getContext();
        if (!activity.modelReady || activity.modelLoader == null) {
            return;
        }
        ModelLoader model = activity.modelLoader;
        float[] v = model.getVertices();
        final int[] t = model.getTriangles();
        // Vertices are packed as x,y,z triples, so 9 floats give 3 vertices. An empty model draws
        // nothing.
        int n = v.length / 3;
        if (n == 0) {
            return;
        }
        // centre of the model's bounds
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], v[i * 3 + k]);
                max[k] = Math.max(max[k], v[i * 3 + k]);
            }
        }
        double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
        double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
        // The model's scale is multiplied by screen density so the model is the same physical size
        // on any screen. x and y become pixels, while depth stays in model units.
        float s = model.getScale() * getResources().getDisplayMetrics().density;
        final float[] p = new float[n * 3];
        for (int i = 0; i < n; i++) {
            double x = v[i * 3] - (min[0] + max[0]) / 2;
            double y = v[i * 3 + 1] - (min[1] + max[1]) / 2;
            double z = v[i * 3 + 2] - (min[2] + max[2]) / 2;
            // The yaw rotation about y comes first, and the pitch rotation about x is then applied
            // to the turned point. Swapping them would tilt the model about a different axis.
            double x1 = x * cy + z * sy, z1 = -x * sy + z * cy;
            double y1 = y * cp - z1 * sp, z2 = y * sp + z1 * cp;
            p[i * 3] = getWidth() / 2f + (float) x1 * s;
            // The y value is subtracted because screen y grows downward while model y grows
            // upward.
            p[i * 3 + 1] = getHeight() / 2f - (float) y1 * s;
            p[i * 3 + 2] = (float) z2;
        }
        // Each triangle uses three indices into the vertex list, so order holds one entry per
        // triangle.
        Integer[] order = new Integer[t.length / 3];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Adding the three z values orders triangles the same way as their average depth,
                // without dividing.
                return Float.compare(depth(p, t, a), depth(p, t, b));
            }
        });
        for (int i : order) {
            int a = t[i * 3] * 3, b = t[i * 3 + 1] * 3, c = t[i * 3 + 2] * 3;
            // screen-space normal's z over its length: 1 when the triangle faces the viewer
            float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = (p[b + 2] - p[a + 2]) * s;
            float wx = p[c] - p[a], wy = p[c + 1] - p[a + 1], wz = (p[c + 2] - p[a + 2]) * s;
            float nx = uy * wz - uz * wy, ny = uz * wx - ux * wz, nz = ux * wy - uy * wx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Example: a face parallel to the screen has light 1, so g is 230 and the colour is
            // (230,230,255). An edge-on face gives g 80, and a degenerate triangle with zero
            // length is treated the same. Using abs makes both windings shade alike.
            float light = len == 0 ? 0 : Math.abs(nz) / len;
            int g = (int) (80 + 150 * light);
            paint.setColor(Color.rgb(g, g, Math.min(255, g + 25)));
            path.reset();
            path.moveTo(p[a], p[a + 1]);
            path.lineTo(p[b], p[b + 1]);
            path.lineTo(p[c], p[c + 1]);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    private static float depth(float[] p, int[] t, int i) {
        return p[t[i * 3] * 3 + 2] + p[t[i * 3 + 1] * 3 + 2] + p[t[i * 3 + 2] * 3 + 2];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Every two pixels of drag turns the model one degree, so a 20-pixel horizontal drag
            // adds 10 degrees of yaw.
            yaw += (event.getX() - lastX) / 2;
            pitch += (event.getY() - lastY) / 2;
            invalidate();
        }
        // The position is recorded on every event, including the first touch, so the first move is
        // measured from where the finger landed.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
