/*
 * Plain mutable latitude/longitude pair; the two-argument constructor sets both through
 * setLocation, while the no-argument one leaves them at zero.
 */
package app.data;

import java.util.Date;

public class GeoPoint {
    public double latitude = 0d;
    public double longitude = 0d;

    public GeoPoint() {

    }
    public GeoPoint(double latitude, double longitude) {
        setLocation(latitude, longitude);
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        long updateTime = (new Date(System.currentTimeMillis())).getTime() / 1000;
    }


}
