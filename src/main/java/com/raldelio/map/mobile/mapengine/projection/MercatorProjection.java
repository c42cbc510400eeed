/*
 * Converts longitude and latitude in degrees to spherical Mercator x and y, scaled so that
 * longitude ±180 gives x = ±HALF_CIRCUMFERENCE.
 */
package com.raldelio.map.mobile.mapengine.projection;

public class MercatorProjection {

    static double PI = 3.141592653589793D;
    static double HALF_CIRCUMFERENCE = 2.00375083427892E7D;

    public MercatorProjection() {
    }

    public static double[] project(double lon, double lat) {
        double[] proj = new double[2];
        double mx = HALF_CIRCUMFERENCE * lon / 180.0D;
        // Latitude 0 gives tan(45°) = 1 and log 1 = 0, so y = 0; y grows without bound as latitude
        // nears ±90.
        double my = Math.log(Math.tan((90.0D + lat) * PI / 360.0D)) / (PI / 180.0D);
        my = my * HALF_CIRCUMFERENCE / 180.0D;
        proj[0] = mx;
        proj[1] = my;
        return proj;
    }
}
