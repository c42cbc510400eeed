package com.raldelio.yiguanmap.session;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES 2.0 surface the camera image and the AR content are drawn on.
 */
public class ArView extends GLSurfaceView {

    public ArView(Context context) {
        super(context);
    }

    /**
     * A translucent surface gets an alpha channel (RGBA8888), otherwise RGB565.
     */
    public void init(boolean translucent, int depth, int stencil) {
        // Both the client version and the config chooser must be set before setRenderer;
        // GLSurfaceView throws IllegalStateException if they come afterwards.
        setEGLContextClientVersion(2);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }
}
