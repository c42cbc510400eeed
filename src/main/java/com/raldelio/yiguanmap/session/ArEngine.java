package com.raldelio.yiguanmap.session;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.raldelio.yiguanmap.R;
import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * Runs the AR engine for one screen (after the Vuforia sample's SampleApplicationSession): initialises it
 * off the UI thread with the licence key from R.string.ar_license_key, lets the ArCallback set up its
 * tracker and data set, opens the camera and hands each frame's State to the callback on the UI thread.
 */
public class ArEngine implements Vuforia.UpdateCallbackInterface {
    private final ArCallback callback;
    private Activity activity;
    // started: the camera was started and runs again after a pause
    private boolean started = false;
    private boolean cameraRunning = false;
    private int camera;

    public ArEngine(ArCallback callback) {
        this.callback = callback;
    }

    /**
     * orientation is the requested screen orientation. The result reaches onArInitResult on the UI thread.
     */
    public void initialize(final Activity activity, int orientation) {
        // Kept for UI-thread posting, resources and the engine's init parameters.
        this.activity = activity;
        activity.setRequestedOrientation(orientation);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final String licenseKey = activity.getString(R.string.ar_license_key);
        // Vuforia.init is called repeatedly until it finishes, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArException result = initEngine(licenseKey);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onArInitResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Shares this object's lock with stop(), so the data set is not unloaded while init is still
     * loading it.
     */
    private synchronized ArException initEngine(String licenseKey) {
        Vuforia.setInitParameters(activity, Vuforia.GL_20, licenseKey);
        int progress;
        // init returns progress from 0 to 100, or a negative error code.
        do {
            progress = Vuforia.init();
        } while (progress >= 0 && progress < 100);
        if (progress == Vuforia.INIT_LICENSE_ERROR_MISSING_KEY) {
            return new ArException("缺少AR授权密钥，无法启动扫描");
        }
        if (progress < 0) {
            return new ArException("AR引擎初始化失败（" + progress + "）");
        }
        if (!callback.initTracker()) {
            return new ArException("跟踪器初始化失败");
        }
        if (!callback.loadDataSet()) {
            return new ArException("识别数据加载失败");
        }
        // Frames reach the callback only once the tracker and data set are ready.
        Vuforia.registerCallback(this);
        return null;
    }

    /** Called by the engine for every camera frame. */
    @Override
    public void Vuforia_onUpdate(final State state) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackingUpdate(state);
            }
        });
    }

    /**
     * Throws if the camera already runs.
     */
    public void startCamera(int camera) throws ArException {
        if (cameraRunning) {
            throw new ArException("相机已经启动");
        }
        this.camera = camera;
        CameraDevice cameraDevice = CameraDevice.getInstance();
        if (!cameraDevice.init(camera)) {
            throw new ArException("无法打开相机");
        }
        if (!cameraDevice.start()) {
            // On a failed start the camera is released, so a later call can init it again.
            cameraDevice.deinit();
            throw new ArException("无法启动相机");
        }
        cameraRunning = true;
        // Marks the camera to be reopened by resume().
        started = true;
        callback.startTracker();
    }

    private void stopCamera() {
        if (cameraRunning) {
            callback.stopTracker();
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
            cameraRunning = false;
        }
    }

    /** Stops the camera, unloads the data set, removes the tracker and shuts the engine down. */
    public void stop() throws ArException {
        // Cleared first, so a later resume() does not reopen the camera.
        started = false;
        stopCamera();
        synchronized (this) {
            boolean unloaded = callback.unloadDataSet();
            boolean deinited = callback.deinitTracker();
            // The engine is shut down even when unloading or tracker removal failed; those
            // failures are thrown afterwards.
            Vuforia.deinit();
            if (!unloaded) {
                throw new ArException("识别数据卸载失败");
            }
            if (!deinited) {
                throw new ArException("跟踪器释放失败");
            }
        }
    }

    public void pause() throws ArException {
        if (started) {
            stopCamera();
        }
        // The camera stops before the engine pauses. resume() reverses this order.
        Vuforia.onPause();
    }

    public void resume() throws ArException {
        Vuforia.onResume();
        if (started) {
            startCamera(camera);
        }
    }

    /** The screen size or orientation changed: the engine lays the camera image out again. */
    public void updateConfiguration() {
        // Does nothing until the camera runs; startCamera does not call this itself.
        if (cameraRunning) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            Vuforia.onSurfaceChanged(metrics.widthPixels, metrics.heightPixels);
        }
    }

    /** The display turned without a configuration change (e.g. by 180 degrees). */
    public void updateRotation() {
        updateConfiguration();
    }

    // The renderer's surface callbacks, passed on to the engine.
    public void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    public void onSurfaceChanged(int width, int height) {
        Vuforia.onSurfaceChanged(width, height);
    }
}
