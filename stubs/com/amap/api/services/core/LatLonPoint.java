// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): a point, its latitude
// and longitude.
package com.amap.api.services.core;

/**
 * Fixed once made; the SDK's point also has setters.
 */
public class LatLonPoint {
    private double latitude;
    private double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
