/*
 * Holds one price tier, storing the min and max bounds, price, rate, level and flag exactly as
 * passed to its constructor.
 */
package app.data;

public class PriceTier{
    public int min;
    public int max;
    public int price = 0;
    public double rate;
    public int level = 0;
    public int flag = 0;
    public PriceTier(int min1, int max1, int price1, double rate1, int level1, int flag1){
        min = min1;
        max = max1;
        price = price1;
        rate = rate1;
        level = level1;
        flag = flag1;
    }
}
