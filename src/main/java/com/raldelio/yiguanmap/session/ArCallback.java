package com.raldelio.yiguanmap.session;

import com.vuforia.State;

/**
 * The steps an AR screen supplies to ArEngine: its trackers and data set, the init result and each
 * frame's tracking state.
 */
public interface ArCallback {
    /** null when the engine, the tracker and the data set are ready. */
    void onArInitResult(ArException exception);

    /** Called on the UI thread for every camera frame. */
    void onTrackingUpdate(State state);

    /**
     * Each returns false on failure. initTracker and loadDataSet run on ArEngine's init thread,
     * not the UI thread.
     */
    boolean initTracker();

    boolean loadDataSet();

    boolean startTracker();

    boolean stopTracker();

    boolean unloadDataSet();

    boolean deinitTracker();
}
