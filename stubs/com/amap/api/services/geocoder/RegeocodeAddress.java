// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): the address of a point,
// its formatted address, province, city, district and township; all null when no known place lies
// within the query's radius.
package com.amap.api.services.geocoder;

public final class RegeocodeAddress {
    String formatAddress;
    String province;
    String city;
    String district;
    String township;

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }
}
