package com.raldelio.yiguanmap.ar;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.raldelio.yiguanmap.session.ArEngine;
import com.vuforia.CameraDevice;
import com.vuforia.Vuforia;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the scan screen's GL view (after the Vuforia sample's ObjectTargetRenderer). It passes the
 * surface callbacks to the engine and hides the loading view once its surface exists; the screen itself
 * draws nothing over the targets, the scan only opens the object's screen.
 */
public class ObjectScanRenderer implements GLSurfaceView.Renderer {
    private final ObjectScanActivity activity;
    private final ArEngine arEngine;
    /**
     * While false, frames are not cleared.
     */
    public boolean active = false;

    public ObjectScanRenderer(ObjectScanActivity activity, ArEngine arEngine) {
        this.activity = activity;
        this.arEngine = arEngine;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The clear alpha is 0 when the engine needs a transparent surface, otherwise opaque.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f : 1.0f);
        arEngine.onSurfaceCreated();
        // The camera view is ready: hide the loading view
        activity.loadingHandler.sendEmptyMessage(0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        arEngine.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!active) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /** A tap on a tracked target focuses the camera once; continuous focus resumes a second later. */
    public void handleTouch(float x, float y) {
        // Each tap posts its own reset, so several quick taps each switch back to continuous focus
        // a second after they happen.
        CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
        activity.loadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            }
        }, 1000);
    }
}
