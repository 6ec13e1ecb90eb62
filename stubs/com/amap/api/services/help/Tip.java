// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): an input tip, a place's
// point, name, district (province, city and district) and street address.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    LatLonPoint point;
    String name;
    String district;
    String address;

    public LatLonPoint getPoint() {
        return point;
    }

    public String getName() {
        return name;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddress() {
        return address;
    }
}
