// Part of the map search stand-in (com.amap.api:search, the AMap search SDK), not a class of the SDK:
// the places of the class-path resource com/amap/api/services/core/pois.tsv, from which the reverse
// geocode, POI search and input tips answer by real distance and name matching, and the executor the
// searches run on.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PoiData {
    // columns of a row
    public static final int NAME = 0, TYPE = 1, PROVINCE = 2, CITY = 3, DISTRICT = 4, TOWNSHIP = 5,
            ADDRESS = 6, LAT = 7, LNG = 8;

    private static List<String[]> rows;
    private static ExecutorService executor;

    public static synchronized List<String[]> rows() throws IOException {
        if (rows == null) {
            InputStream in = PoiData.class.getResourceAsStream("/com/amap/api/services/core/pois.tsv");
            if (in == null) {
                throw new FileNotFoundException("com/amap/api/services/core/pois.tsv is not on the class path");
            }
            List<String[]> list = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.startsWith("#") && line.trim().length() > 0) {
                        list.add(line.split("\t"));
                    }
                }
            } finally {
                reader.close();
            }
            rows = list;
        }
        return rows;
    }

    /** The search executor, one for the process: a pool of two daemon threads. */
    public static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "map-search");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return executor;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    public static double distance(String[] row, LatLonPoint point) {
        return distance(point.getLatitude(), point.getLongitude(), Double.parseDouble(row[LAT]), Double.parseDouble(row[LNG]));
    }

    /** Whether the place lies in the city, when the search is limited to one. */
    public static boolean inCity(String[] row, boolean cityLimit, String city) {
        return !cityLimit || city == null || row[CITY].contains(city);
    }

    public static LatLonPoint point(String[] row) {
        return new LatLonPoint(Double.parseDouble(row[LAT]), Double.parseDouble(row[LNG]));
    }
}
