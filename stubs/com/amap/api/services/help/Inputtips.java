// Part of the map search stand-in (com.amap.api:search, the AMap search SDK): the input tip search.
// requestInputtipsAsyn() finds the tips on the search executor and tells the listener on the main
// looper: 1000 with the tips, or 1900 with none when the data can't be read.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.PoiData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Inputtips {
    private InputtipsQuery query;
    private InputtipsListener listener;

    /**
     * The context is ignored here, and the tips come from PoiData's rows instead of from the AMap
     * web service the real Inputtips asks.
     */
    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        try {
            PoiData.executor().execute(new Runnable() {
                @Override
                public void run() {
                    List<Tip> tips = null;
                    int code = 1000;
                    try {
                        tips = inputTips(query);
                    } catch (Exception ex) {
                        Log.e("Inputtips", "input tips failed: " + ex);
                        code = 1900;
                    }
                    final List<Tip> answer = tips;
                    final int rCode = code;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onGetInputtips(answer, rCode);
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
            Log.e("Inputtips", "requestInputtipsAsynThrowable: " + e);
        }
    }

    /**
     * Up to ten places whose name or street address holds the keyword: names starting with it first,
     * then names holding it, then addresses. With the city limit set, only places in the query's city.
     */
    private static List<Tip> inputTips(InputtipsQuery query) throws IOException {
        List<Tip> tips = new ArrayList<>();
        String keyword = query.keyword == null ? "" : query.keyword.trim();
        for (int rank = 0; rank < 3 && !keyword.isEmpty(); rank++) {
            for (String[] row : PoiData.rows()) {
                boolean match = rank == 0 ? row[PoiData.NAME].startsWith(keyword)
                        : rank == 1 ? !row[PoiData.NAME].startsWith(keyword) && row[PoiData.NAME].contains(keyword)
                        : !row[PoiData.NAME].contains(keyword) && row[PoiData.ADDRESS].contains(keyword);
                boolean cityOk = PoiData.inCity(row, query.cityLimit, query.city);
                if (match && cityOk && tips.size() < 10) {
                    Tip tip = new Tip();
                    tip.point = PoiData.point(row);
                    tip.name = row[PoiData.NAME];
                    tip.district = row[PoiData.PROVINCE] + row[PoiData.CITY] + row[PoiData.DISTRICT];
                    tip.address = row[PoiData.ADDRESS];
                    tips.add(tip);
                }
            }
        }
        return tips;
    }

    /** Told the tips for a keyword, best match first. */
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }
}
