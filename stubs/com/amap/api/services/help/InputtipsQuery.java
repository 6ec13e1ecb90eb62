// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): an input tip query, a
// keyword and a city; setCityLimit(true) limits the tips to that city.
package com.amap.api.services.help;

public class InputtipsQuery {
    String keyword;
    String city;
    boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }
}
