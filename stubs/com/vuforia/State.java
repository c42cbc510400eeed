/*
 * Stand-in for Vuforia 5.x's per-frame tracking state (com.vuforia.State). A new State is a snapshot: the
 * targets in front of the camera (CameraDevice.showTargets) that belong to the active data set of a started
 * ObjectTracker, at most as many as the HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS hint allows.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class State {
    private final List<TrackableResult> results = new ArrayList<>();

    public State() {
        Tracker tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (tracker == null || !tracker.started) {
            return;
        }
        DataSet dataSet = ((ObjectTracker) tracker).getActiveDataSet();
        if (dataSet == null) {
            return;
        }
        for (String name : CameraDevice.targetsInView) {
            if (dataSet.names.contains(name) && results.size() < Vuforia.maxImageTargets) {
                results.add(new TrackableResult(new Trackable(name)));
            }
        }
    }

    public int getNumTrackableResults() {
        return results.size();
    }

    public TrackableResult getTrackableResult(int index) {
        return results.get(index);
    }
}
