// Part of the map search stand-in (the AMap search SDK under the obfuscated names the app calls):
// an input tip query, a keyword and a city; d limits the tips to that city.
package c.a.a.c.g;

public class b_2 {
    public String keyword;
    public String city;
    public boolean d;

    public b_2(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }
}
