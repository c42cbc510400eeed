/* Stand-in for Vuforia 5.x's com.vuforia.TrackerManager; only the object tracker exists. */
package com.vuforia;

public class TrackerManager {
    private static final TrackerManager instance = new TrackerManager();
    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return instance;
    }

    /** Returns null when the tracker is already initialised, as the engine does. */
    public Tracker initTracker(Type type) {
        if (type != ObjectTracker.getClassType() || objectTracker != null) {
            return null;
        }
        objectTracker = new ObjectTracker();
        return objectTracker;
    }

    public Tracker getTracker(Type type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    public boolean deinitTracker(Type type) {
        if (getTracker(type) == null) {
            return false;
        }
        objectTracker = null;
        return true;
    }
}
