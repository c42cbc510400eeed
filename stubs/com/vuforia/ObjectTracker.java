/* Stand-in for Vuforia 5.x's com.vuforia.ObjectTracker: owns data sets, one of which is active. */
package com.vuforia;

public class ObjectTracker extends Tracker {
    private static final Type TYPE = new Type();
    private DataSet activeDataSet;

    public static Type getClassType() {
        return TYPE;
    }

    public DataSet createDataSet() {
        return new DataSet(this);
    }

    /**
     * Only the active data set is refused here; unlike Vuforia, nothing is freed, so the DataSet
     * stays usable.
     */
    public boolean destroyDataSet(DataSet dataSet) {
        return dataSet != activeDataSet;
    }

    public boolean activateDataSet(DataSet dataSet) {
        if (activeDataSet != null || dataSet.names.isEmpty()) {
            return false;
        }
        activeDataSet = dataSet;
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        if (dataSet != activeDataSet) {
            return false;
        }
        activeDataSet = null;
        return true;
    }

    public DataSet getActiveDataSet() {
        return activeDataSet;
    }
}
