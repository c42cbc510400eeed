/*
 * Stand-in for the Vuforia 5.x AR engine's entry class (com.vuforia.Vuforia, libVuforia.so is not here).
 * Only the members the app's session and scan screen call. As the real engine does, init() refuses to
 * initialise without a licence key. Camera frames reach the registered update callback (see CameraDevice).
 */
package com.vuforia;

import android.app.Activity;

public class Vuforia {
    public static final int GL_20 = 2;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
    public static final int HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS = 0;

    /** Receives one State per camera frame. */
    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    private static String licenseKey;
    static boolean initialized;
    static int maxImageTargets = 1;
    static UpdateCallbackInterface callback;

    /**
     * Activity and flags are ignored here, while Vuforia reads the flags to choose the OpenGL ES
     * version.
     */
    public static void setInitParameters(Activity activity, int flags, String key) {
        licenseKey = key;
    }

    /** Returns the init progress: 100 when done, a negative INIT_ code on failure. */
    public static int init() {
        if (licenseKey == null || licenseKey.length() == 0) {
            return INIT_LICENSE_ERROR_MISSING_KEY;
        }
        initialized = true;
        return 100;
    }

    public static void deinit() {
        initialized = false;
        callback = null;
        maxImageTargets = 1;
    }

    public static void registerCallback(UpdateCallbackInterface cb) {
        callback = cb;
    }

    /** How many image targets one frame may report (the engine's default is 1). */
    public static boolean setHint(int hint, int value) {
        if (hint == HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS) {
            maxImageTargets = value;
        }
        return true;
    }

    /** No video background is drawn by this stand-in, so the surface needs no alpha channel. */
    public static boolean requiresAlpha() {
        return false;
    }

    // Lifecycle and surface notifications: this stand-in renders nothing, so they only keep the call sites.
    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onSurfaceCreated() {
    }

    public static void onSurfaceChanged(int width, int height) {
    }
}
