/* Stand-in for Vuforia 5.x's com.vuforia.Tracker: a tracker reports results only while started. */
package com.vuforia;

public class Tracker {
    boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }
}
