// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): a POI search result, its
// query and one page of places in the query's order.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public final class PoiResult {
    private PoiSearch.Query query;
    ArrayList<PoiItem> pois = new ArrayList<>();

    PoiResult(PoiSearch.Query query) {
        this.query = query;
    }

    public PoiSearch.Query getQuery() {
        return query;
    }

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
