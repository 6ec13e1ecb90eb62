// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): a reverse geocode query,
// a point, a radius in metres and the coordinate type.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    LatLonPoint point;
    float radius;
    String latLonType;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
        this.latLonType = latLonType;
    }
}
