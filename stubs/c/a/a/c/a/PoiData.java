// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// the places of the class-path resource c/a/a/c/pois.tsv (stubs/c/a/a/c/pois.tsv), and the reverse
// geocode, POI search and input tips answered from them by real distance and name matching.
package c.a.a.c.a;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiData {
    // columns of a row
    public static final int NAME = 0, TYPE = 1, PROVINCE = 2, CITY = 3, DISTRICT = 4, TOWNSHIP = 5,
            ADDRESS = 6, LAT = 7, LNG = 8;

    public static List<String[]> rows;

    public static synchronized List<String[]> rows() throws IOException {
        if (rows == null) {
            InputStream in = PoiData.class.getResourceAsStream("/c/a/a/c/pois.tsv");
            if (in == null) {
                throw new FileNotFoundException("c/a/a/c/pois.tsv is not on the class path");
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

    /** Great-circle (haversine) distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    public static double distance(String[] row, com.amap.api.services.core.LatLonPoint point) {
        return distance(point.getLatitude(), point.getLongitude(), Double.parseDouble(row[LAT]), Double.parseDouble(row[LNG]));
    }

    public static com.amap.api.services.core.LatLonPoint point(String[] row) {
        return new com.amap.api.services.core.LatLonPoint(Double.parseDouble(row[LAT]), Double.parseDouble(row[LNG]));
    }
}
