/*
 * Shows a camera view that recognizes objects from a Vuforia object data set and, once one object
 * has stayed the only tracked result for more than two seconds, passes it to
 * GeneralUtils.handleObjectScan. onCreate adds a black loading overlay, creates the ArEngine with
 * this activity as its ArCallback and passes it the orientation mode. The tracker and data set
 * methods here are those callback hooks, and onArInitResult attaches the GL view and starts the
 * camera once initialization succeeds. onTrackingUpdate runs on each tracking update and keeps
 * trackableName, lastResultCount and lastChangeTime as its timer state. onResume clears the launch
 * flags and the tracked name so scanning starts fresh.
 */
package com.raldelio.yiguanmap.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.activity.BaseActivity;
import com.raldelio.yiguanmap.activity.VisibilityHandler;
import com.raldelio.yiguanmap.session.ArCallback;
import com.raldelio.yiguanmap.session.ArEngine;
import com.raldelio.yiguanmap.session.ArException;
import com.raldelio.yiguanmap.session.ArView;
import com.raldelio.yiguanmap.util.GeneralUtils;
import com.raldelio.yiguanmap.download.Logger;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackableResult;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

public class ObjectScanActivity extends BaseActivity implements ArCallback {
    ArEngine arEngine;
    private ArView glView;
    private ObjectScanRenderer renderer;
    private RelativeLayout overlayLayout;
    public VisibilityHandler loadingHandler = new VisibilityHandler(this);
    private AlertDialog errorDialog;
    private DataSet dataSet;

    boolean isDroidDevice = false;
    private Activity activity = null;
    private OrientationEventListener orientationEventListener;

    /**
     * Name of the first result in the latest tracked update; onResume resets it to empty so the
     * same object is timed again as if new.
     */
    public String trackableName = "";
    public int lastResultCount = 0;
    /**
     * True while the latest update had at least one result; touches are forwarded to the renderer
     * only then.
     */
    private boolean hasTrackable = false;
    /**
     * Either of these flags being set suppresses the launch in onTrackingUpdate; this class only
     * clears them, in onResume.
     */
    public boolean launchBlocked = false;
    public boolean launchPending = false;
    /**
     * Wall-clock milliseconds when the tracked name or result count last changed, or when nothing
     * was tracked; a launch needs more than 2000 ms since then.
     */
    public long lastChangeTime = 0;

    /**
     * The overlay starts with an opaque black background so nothing shows through until
     * onArInitResult makes it transparent over the camera image.
     */
    private void setupOverlay() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlayLayout = (RelativeLayout)inflater.inflate(R.layout.camera_overlay, null, false);
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setBackgroundColor(Color.BLACK);

        loadingHandler.view = overlayLayout.findViewById(R.id.loading_layout);
        loadingHandler.view.setVisibility(View.VISIBLE);
        loadingHandler.sendEmptyMessage(1);

        addContentView(overlayLayout, new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Called only after a successful AR init; the surface is translucent when
     * Vuforia.requiresAlpha says so, and the renderer shares the same ArEngine.
     */
    private void setupRenderer() {
        boolean translucent = Vuforia.requiresAlpha();
        glView = new ArView(this);
        glView.init(translucent, 16, 0);
        renderer = new ObjectScanRenderer(this, arEngine);
        glView.setRenderer(renderer);
    }

    @Override
    public void onArInitResult(ArException result) {
        // A null result means initialization succeeded; anything else is shown in a dialog whose
        // button finishes the activity.
        if (result == null) {
            this.setupRenderer();
            renderer.active = true;
            this.addContentView(glView, new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The GL view is added after the overlay and would cover it, so the overlay is brought
            // forward to keep the loading layout above the camera image.
            overlayLayout.bringToFront();
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            // A camera start failure is only logged; the focus mode is still requested afterwards.
            try {
                arEngine.startCamera(0);
            } catch (ArException ex) {
                Logger.verbose(ex.toString());
            }
            CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
        } else {
            Logger.verbose(result.toString());
            this.showErrorDialog(result.getErrorMessage());
        }
    }

    @Override
    public void onTrackingUpdate(State state) {
        // The hint is reapplied on every tracking update before the results are read.
        Vuforia.setHint(Vuforia.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, 10);

        int resultCount = state.getNumTrackableResults();
        if (resultCount > 0) {
            hasTrackable = true;
            // Only the first result's name is compared, so with several objects in view the timer
            // follows result 0.
            TrackableResult result = state.getTrackableResult(0);
            String name = result.getTrackable().getName();
            // Example: with trackableName empty, an update with one result named A stores A and
            // starts the timer; later updates with A and one result leave the timer alone, and the
            // first one more than 2000 ms later looks A up and launches it unless a flag blocks
            // it.
            if (!name.equalsIgnoreCase(trackableName)) {
                trackableName = name;
                lastChangeTime = System.currentTimeMillis();
            } else {
                // A change in the number of results restarts the two-second wait even though the
                // first name is unchanged.
                if (resultCount != lastResultCount) {
                    lastChangeTime = System.currentTimeMillis();
                }
                // Only a single tracked result can launch; once the wait has passed, the lookup
                // runs on each such update and handleObjectScan is called each time neither flag
                // is set.
                if (resultCount == 1) {
                    if (System.currentTimeMillis() - lastChangeTime > 2 * 1000) {
                        ArObjectInfo object = GeneralUtils.findObjectById(this, trackableName);
                        if (!launchPending && !launchBlocked) {
                            GeneralUtils.handleObjectScan(this, object);
                        }
                    }
                }
            }
        } else {
            // Losing all results keeps resetting the timer, so the object must be seen
            // continuously for the whole wait; when the same name reappears, the count change from
            // 0 restarts timing.
            hasTrackable = false;
            lastChangeTime = System.currentTimeMillis();
        }
        // Stored after the checks so the next update compares against this one's count.
        lastResultCount = resultCount;
    }

    /**
     * Posts to the UI thread so it can be called from any thread; a previous dialog is dismissed
     * so only one is shown, and since it cannot be cancelled, its button, which finishes the
     * activity, is the only way out.
     */
    public void showErrorDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorDialog != null) {
                    errorDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ObjectScanActivity.this);
                builder
                        .setMessage(message)
                        .setTitle(getString(R.string.INIT_ERROR))
                        .setCancelable(false)
                        .setIcon(0)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        finish();
                                    }
                                });

                errorDialog = builder.create();
                errorDialog.show();
            }
        });
    }

    @Override
    public boolean loadDataSet() {
        boolean success = false;

        // Returns true only when the object tracker exists, a data set exists or can be created,
        // the config file under the data root's basic folder loads as an absolute path, and
        // activation succeeds; an existing data set is reused.
        Tracker tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (tracker == null) {
        } else {
            // Create the data set if needed
            if (dataSet == null) {
                dataSet = ((ObjectTracker) tracker).createDataSet();
            }
            if (dataSet == null) {
            } else {
                long startLoadingDataSetTime = System.currentTimeMillis();

                String path = GeneralUtils.getDataRootPath(this) + "basic/QCARConfig.xml";
                if (!dataSet.load(path, DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE)) {
                } else{
                    if (!((ObjectTracker) tracker).activateDataSet(dataSet)) {
                    } else {
                        success = true;
                        // Logs the load-and-activate time in milliseconds.
                        Logger.verbose("启动时间：" + (System.currentTimeMillis() - startLoadingDataSetTime));
                    }
                }
            }
        }

        return success;
    }

    @Override
    public boolean unloadDataSet() {
        // Returns true when the tracker exists and either no active data set is held or its
        // teardown succeeds; a missing tracker gives false.
        boolean result = false;

        // Get the object tracker:
        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
        } else {
            result = true;
            if (dataSet != null && dataSet.isActive()) {
                // If this set is the active one and deactivation fails, destroy is not attempted;
                // otherwise destroy is tried. Either way the field is cleared, so the next
                // loadDataSet creates a new set.
                if (objectTracker.getActiveDataSet().equals(dataSet)
                        && !objectTracker.deactivateDataSet(dataSet)) {
                    result = false;
                } else if (!objectTracker.destroyDataSet(dataSet)) {
                    result = false;
                }

                dataSet = null;
            }
        }

        return result;
    }

    @Override
    public boolean initTracker() {
        TrackerManager trackerManager = TrackerManager.getInstance();
        // initTracker returns null when the tracker cannot be created, which the log attributes to
        // it already existing or the camera having started; the caller then gets false.
        Tracker tracker = trackerManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Logger.verbose("Tracker not initialized. Tracker already initialized or the camera is already started");
            return false;
        } else {
            Logger.verbose("Tracker successfully initialized");
        }

        return true;
    }

    @Override
    public boolean startTracker() {
        TrackerManager trackerManager = TrackerManager.getInstance();
        Tracker objectTracker = trackerManager.getTracker(ObjectTracker.getClassType());
        // Returns true even when no tracker exists, so a missing tracker is not reported as a
        // failure.
        if (objectTracker != null){
            objectTracker.start();
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // Forwards every configuration change to the engine.
        arEngine.updateConfiguration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        arEngine = new ArEngine(this);
        this.setupOverlay();

        int mode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        orientationEventListener = new OrientationEventListener(this) {
            // Starts at -1, which no display rotation equals, so the first orientation reading
            // always updates the engine; afterwards updateRotation runs only when the display's
            // rotation constant changes, not on every reported degree.
            int lastRotation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if (lastRotation != rotation) {
                    arEngine.updateRotation();
                    lastRotation = rotation;
                }
            }
        };

        // The mode passed to the engine is full sensor when orientation can be detected, and
        // landscape otherwise.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
            mode = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }

        // Runs after the overlay exists, so the loading layout is already shown while the engine
        // starts and overlayLayout is ready for onArInitResult.
        arEngine.initialize(this, mode);

        // Droid devices need an orientation reset on resume
        isDroidDevice = Build.MODEL.toLowerCase().startsWith(
                "droid");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Orientation callbacks, which call into the engine, are stopped before the engine is;
        // stop failures are only logged.
        orientationEventListener.disable();

        try {
            arEngine.stop();
        } catch (ArException ex) {
            Logger.verbose(ex.toString());
        }
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // glView is null until initialization succeeded; it is hidden and paused before the
        // engine, the reverse of the order in onResume.
        if (glView != null) {
            glView.setVisibility(View.INVISIBLE);
            glView.onPause();
        }

        try {
            arEngine.pause();
        } catch (ArException ex) {
            Logger.verbose(ex.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isDroidDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            arEngine.resume();
        } catch (ArException ex) {
            Logger.verbose(ex.toString());
        }

        if (glView != null) {
            glView.setVisibility(View.VISIBLE);
            glView.onResume();
        }

        // Clearing these flags on return lets a newly tracked object trigger a launch again, after
        // two seconds of steady tracking even if it is the object that was just opened.
        launchPending = false;
        hasTrackable = false;
        launchBlocked = false;
        trackableName = "";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the renderer only while the latest update had a result; the event is
        // always reported as handled.
        if (hasTrackable) {
            float xPos = event.getX();
            float yPos = event.getY();
            renderer.handleTouch(xPos, yPos);
        }
        return true;
    }

    @Override
    public boolean stopTracker() {
        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());

        // Returns true even when no tracker exists.
        if (objectTracker != null) {
            objectTracker.stop();
        }

        return true;
    }

    @Override
    public boolean deinitTracker() {
        TrackerManager tManager = TrackerManager.getInstance();
        // Always returns true, whatever the tracker manager did.
        tManager.deinitTracker(ObjectTracker.getClassType());

        return true;
    }
}
