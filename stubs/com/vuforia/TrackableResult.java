/* Stand-in for Vuforia 5.x's com.vuforia.TrackableResult: one target found in a frame. */
package com.vuforia;

public class TrackableResult {
    private final Trackable trackable;

    TrackableResult(Trackable trackable) {
        this.trackable = trackable;
    }

    public Trackable getTrackable() {
        return trackable;
    }
}
