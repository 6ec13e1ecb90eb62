// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): the POI search.
// searchPOIAsyn() finds one page of places on the search executor and tells the listener on the main
// looper: 1000 with the places, or 1900 with none when the data can't be read.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    /**
     * The context is ignored here, and searchPOIAsyn() looks places up in PoiData's rows instead
     * of asking the AMap web service as the real PoiSearch does.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        try {
            PoiData.executor().execute(new Runnable() {
                @Override
                public void run() {
                    PoiResult result = null;
                    int code = 1000;
                    try {
                        result = searchPoi(query, bound);
                    } catch (Exception ex) {
                        Log.e("PoiSearch", "poi search failed: " + ex);
                        code = 1900;
                    }
                    final PoiResult answer = result;
                    final int rCode = code;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPoiSearched(answer, rCode);
                            }
                        }
                    });
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The places of the query's type (any of the |-separated types), whose name holds the keyword and,
     * with the city limit set, whose city holds the query's city, within the bound if one is set
     * (nearest first when the bound asks for it), one page of them.
     */
    private static PoiResult searchPoi(Query query, final SearchBound bound) throws IOException {
        List<String[]> rows = PoiData.rows();
        List<Integer> found = new ArrayList<>();
        for (int n = 0; n < rows.size(); n++) {
            String[] row = rows.get(n);
            boolean typeOk = query.type == null || query.type.isEmpty();
            for (String type : typeOk ? new String[0] : query.type.split("\\|")) {
                typeOk |= row[PoiData.TYPE].contains(type);
            }
            if (typeOk && (query.keyword == null || row[PoiData.NAME].contains(query.keyword))
                    && PoiData.inCity(row, query.cityLimit, query.city)
                    && (bound == null || PoiData.distance(row, bound.center) <= bound.radius)) {
                found.add(n);
            }
        }
        if (bound != null && bound.distanceSort) {
            final List<String[]> all = rows;
            Collections.sort(found, new Comparator<Integer>() {
                @Override
                public int compare(Integer x, Integer y) {
                    return Double.compare(PoiData.distance(all.get(x), bound.center),
                            PoiData.distance(all.get(y), bound.center));
                }
            });
        }
        PoiResult result = new PoiResult(query);
        int start = Math.max(0, query.pageNum) * query.pageSize;
        for (int k = start; k < found.size() && k < start + query.pageSize; k++) {
            String[] row = rows.get(found.get(k));
            // Ids are made from the row's index, such as B00042 for row 42, not the real POI ids
            // AMap returns, so the same place may get a different id if the data file's rows
            // change.
            PoiItem item = new PoiItem(String.format("B0%04d", found.get(k)), PoiData.point(row), row[PoiData.NAME],
                    row[PoiData.ADDRESS]);
            item.setCityName(row[PoiData.CITY]);
            item.setAdName(row[PoiData.DISTRICT]);
            result.pois.add(item);
        }
        return result;
    }

    /** Told one page of places found, or one place looked up by its id (never asked for). */
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /**
     * A query: keyword, type (such as 住宅区, several joined by |) and city, all optional ("");
     * setCityLimit(true) limits the places to that city; the page size and the page number, counted
     * from 0.
     */
    public static class Query {
        String keyword;
        String type;
        String city;
        boolean cityLimit;
        int pageSize = 20;
        int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }

        public void setPageSize(int size) {
            pageSize = size;
        }

        public void setPageNum(int num) {
            pageNum = num;
        }
    }

    /** A circle to search in: a center, a radius in metres and whether to sort by distance. */
    public static class SearchBound {
        LatLonPoint center;
        int radius;
        boolean distanceSort;

        public SearchBound(LatLonPoint center, int radius, boolean distanceSort) {
            this.center = center;
            this.radius = radius;
            this.distanceSort = distanceSort;
        }
    }
}
