// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): the geocode search.
// getFromLocationAsyn(query) reverse geocodes a point on the search executor and tells the listener
// on the main looper: 1000 with the address, or 1900 with none when the data can't be read.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.PoiData;

import java.io.IOException;

public final class GeocodeSearch {
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Answers from the local place table instead of the online service the SDK calls. A failure to
     * read that table becomes code 1900 with a null result.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        PoiData.executor().execute(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = null;
                int code = 1000;
                try {
                    result = regeocode(query);
                } catch (Exception ex) {
                    Log.e("GeocodeSearch", "regeocode failed: " + ex);
                    code = 1900;
                }
                final RegeocodeResult answer = result;
                final int rCode = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(answer, rCode);
                        }
                    }
                });
            }
        });
    }

    /** The address of the nearest place within the query's radius; all fields null when none is. */
    private static RegeocodeResult regeocode(RegeocodeQuery query) throws IOException {
        // Starting best at the radius keeps only places within query.radius metres. Ties go to the
        // later row, since the comparison is <=. With no place in range every address field stays
        // null, whereas the real service still names the region the point lies in.
        String[] nearest = null;
        double best = query.radius;
        for (String[] row : PoiData.rows()) {
            double dist = PoiData.distance(row, query.point);
            if (dist <= best) {
                best = dist;
                nearest = row;
            }
        }
        RegeocodeAddress address = new RegeocodeAddress();
        if (nearest != null) {
            address.province = nearest[PoiData.PROVINCE];
            address.city = nearest[PoiData.CITY];
            address.district = nearest[PoiData.DISTRICT];
            address.township = nearest[PoiData.TOWNSHIP];
            address.formatAddress = address.province + address.city + address.district + address.township
                    + nearest[PoiData.ADDRESS];
        }
        return new RegeocodeResult(query, address);
    }

    /** Told the result of a reverse geocode, or of a forward geocode (never asked for). */
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
