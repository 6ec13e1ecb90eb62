// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): a reverse geocode
// result, its query and its address.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private RegeocodeQuery query;
    private RegeocodeAddress address;

    RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
        this.query = query;
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
