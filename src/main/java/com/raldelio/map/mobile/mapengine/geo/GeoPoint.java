/*
 * Immutable longitude/latitude pair; MapView also stores projected Mercator x and y in these same
 * two fields.
 */
package com.raldelio.map.mobile.mapengine.geo;

public class GeoPoint {
    public final double lon;
    public final double lat;

    public GeoPoint(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    @Override
    public String toString() {
        return "Lon:" + this.lon + "," + "Lat:" + this.lat;
    }
}
