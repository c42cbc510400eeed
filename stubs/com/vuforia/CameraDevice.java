/*
 * Stand-in for Vuforia 5.x's camera (com.vuforia.CameraDevice). The camera only opens once the engine is
 * initialised. While started it delivers a frame every 100 ms on the main looper to the callback registered
 * with Vuforia.registerCallback. What is in front of the camera is set only by showTargets (a test's call).
 */
package com.vuforia;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraDevice {
    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    static final long FRAME_INTERVAL_MS = 100;
    private static final CameraDevice instance = new CameraDevice();
    static List<String> targetsInView = Collections.emptyList();

    private boolean opened;
    private boolean started;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (Vuforia.callback != null) {
                Vuforia.callback.Vuforia_onUpdate(new State());
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public static CameraDevice getInstance() {
        return instance;
    }

    /** Puts these targets (by name) in front of the camera, replacing what was there. */
    public static void showTargets(String... names) {
        targetsInView = Arrays.asList(names);
    }

    /**
     * The camera argument is ignored here, while Vuforia uses it to pick the front or back camera.
     */
    public boolean init(int camera) {
        opened = Vuforia.initialized;
        return opened;
    }

    public boolean start() {
        if (!opened) {
            return false;
        }
        started = true;
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_INTERVAL_MS);
        return true;
    }

    public boolean stop() {
        started = false;
        handler.removeCallbacks(frame);
        return true;
    }

    public boolean deinit() {
        stop();
        opened = false;
        return true;
    }

    public boolean setFocusMode(int mode) {
        return opened;
    }
}
