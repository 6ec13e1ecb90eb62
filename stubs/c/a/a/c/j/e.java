// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the POI search. Its core a_5 (a c.a.a.c.a.m) holds the listener d and the search bound a_5; the
// app runs it as a c.a.a.c.a.l task on the search executor, and the result reaches the listener on
// the main looper.
package c.a.a.c.j;

import android.content.Context;

public class e {
    public c.a.a.c.h.c_2 a_5;

    public e(Context context, b_2 query) {
        a_5 = new c.a.a.c.a.m(context, query);
    }

    /** Told one page of places found. */
    public interface a_2 {
        void a(d result, int rCode);
    }

    /**
     * A query: keyword, type (such as 住宅区, several joined by |) and city, all optional ("").
     * h sorts by distance; e sets the page size and d the page number, counted from 0.
     */
    public static class b_2 {
        public String keyword;
        public String type;
        public String city;
        public boolean h;
        public int pageSize = 20;
        public int pageNum;

        public b_2(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void e(int size) {
            pageSize = size;
        }

        public void d(int num) {
            pageNum = num;
        }
    }

    /** A circle to search in: a center, a radius in metres and whether to sort by distance. */
    public static class c_2 {
        public com.amap.api.services.core.LatLonPoint center;
        public int radius;
        public boolean distanceSort;

        public c_2(com.amap.api.services.core.LatLonPoint center, int radius, boolean distanceSort) {
            this.center = center;
            this.radius = radius;
            this.distanceSort = distanceSort;
        }
    }
}
