/*
 * Checks the sale status computeStatus returns and stores, and the price getters for each price
 * mode. Every case builds a Goods through one helper, with rate as the count, and drives it by
 * changing its public fields. The expected values are worked from the row's prices, times rate,
 * truncated to whole units.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Goods: the sale status the cart counts by, and the price each mode and count gives. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    static Goods goods(String row) throws Exception {
        // Unit names at index 0 and 1. The unit field of a row picks one of them by index.
        NamedItem[] units = {new NamedItem("斤", 0), new NamedItem("个", 1)};
        Goods g = new Goods(units, new GoodsSummary(new JSONObject("{\"id\":5,\"name\":\"苹果\"}")),
                new JSONObject(row), 0, 0, 0, 0);
        // rate 1 keeps prices at the row's own values unless a test sets another rate.
        g.rate = 1;
        return g;
    }

    @Test
    public void saleWindowGivesComingSoonBeforeAndPastAfterItsMinutes() throws Exception {
        // The window runs from 10:00 to 12:30. An hour of -1 gives 9. Up to 10:00 inclusive gives
        // 4. 10:01 gives 0 (on sale). From 12:30 on gives 5.
        Goods g = goods("{\"count\":9,\"flag\":0,\"start_hour\":10,\"start_minute\":0,\"end_hour\":12,\"end_minute\":30}");
        assertEquals(9, g.computeStatus(0, -1, 0));
        assertEquals(4, g.computeStatus(0, 9, 59));
        assertEquals(4, g.computeStatus(0, 10, 0));
        assertEquals(0, g.computeStatus(0, 10, 1));
        assertEquals(5, g.computeStatus(0, 12, 30));
        assertEquals(5, g.computeStatus(0, 23, 0));
        g = goods("{\"count\":9,\"flag\":0,\"start_hour\":10,\"start_minute\":0,\"end_hour\":0,\"end_minute\":0}");
        assertEquals(4, g.computeStatus(0, 10, 0)); // no end: never past
    }

    @Test
    public void flagBeatsStockAndTheWindowBeatsBoth() throws Exception {
        Goods g = goods("{\"count\":0,\"flag\":0,\"start_hour\":0,\"start_minute\":0,\"end_hour\":0,\"end_minute\":0}");
        // count 0 gives 1. Stock 2 against a rate of 3 gives 2. Setting flag 1 gives 3 despite the
        // stock. An end hour of 7, checked at 8:00, gives 5 over all of them. The result is also
        // kept in status.
        assertEquals(1, g.computeStatus(0, 8, 0));
        g.stock = 2;
        g.rate = 3;
        assertEquals(2, g.computeStatus(0, 8, 0));
        g.flag = 1;
        assertEquals(3, g.computeStatus(0, 8, 0));
        g.endHour = 7;
        assertEquals(5, g.computeStatus(0, 8, 0));
        assertEquals(5, g.status);
    }

    @Test
    public void prepPriceAppliesOnlyForAPrepareDayElseAPrepExpressGoodsHasNoStock() throws Exception {
        Goods g = goods("{\"count\":9,\"flag\":0,\"price\":500,\"price_prep\":400,\"prep_express_type\":1,"
                + "\"start_hour\":0,\"start_minute\":0,\"end_hour\":0,\"end_minute\":0}");
        g.rate = 2.5;
        // A first argument of 1 gives status 0 and price mode 66. The display price becomes
        // price_prep 400 × 2.5 = 1000, while the origin price stays 500 × 2.5 = 1250.
        assertEquals(0, g.computeStatus(1, 8, 0));
        assertEquals(66, g.priceMode);
        assertEquals(1000, g.getDisplayPrice());
        assertEquals(1250, g.getOriginPrice());
        // With 0 this prep-express goods gets 8, and the display price falls back to the plain
        // 1250.
        assertEquals(8, g.computeStatus(0, 8, 0));
        assertEquals(1250, g.getDisplayPrice());
        g = goods("{\"count\":9,\"flag\":0,\"price\":500,\"price_prep\":400,\"express_type\":1,"
                + "\"start_hour\":0,\"start_minute\":0,\"end_hour\":0,\"end_minute\":0}");
        assertEquals(8, g.computeStatus(0, 8, 0)); // no prep_express_type: the express type stands in
    }

    @Test
    public void displayPriceByModeScaledByCountAndTruncated() throws Exception {
        Goods g = goods("{\"price\":333,\"price_o\":401,\"price_prep\":0}");
        g.rate = 1.5;
        // Default mode: 333 × 1.5 = 499.5, cut to 499. Mode 88 uses price_o: 401 × 1.5 = 601.5,
        // cut to 601.
        assertEquals(499, g.getDisplayPrice());
        g.priceMode = 88;
        assertEquals(601, g.getDisplayPrice());
        assertEquals(601, g.getOriginPrice());
        g.priceMode = 66;
        assertEquals(499, g.getPrepPrice()); // no prep price: the plain one
    }

    @Test
    public void repurchasePriceOnlyAboveItsLimit() throws Exception {
        Goods g = goods("{\"price\":500,\"price_repur\":300,\"repur_limited\":2000}");
        g.rate = 2;
        // At 2000, the limit itself, the plain 500 × 2 = 1000 applies. Only 2001 gets the
        // repurchase price, 300 × 2 = 600. A limit of 0 turns the repurchase price off.
        assertEquals(1000, g.getRepurPrice(2000));
        assertEquals(600, g.getRepurPrice(2001));
        g.repurLimit = 0;
        assertEquals(1000, g.getRepurPrice(5000));
    }

    @Test
    public void skusAndDiscountsJoinByGroupWhichFallsBackToTheRowId() throws Exception {
        Goods g = goods("{\"id\":77,\"unit\":1}");
        // The row has no group of its own, so its id 77 serves as the group. Unit 1 picks the
        // second name.
        assertEquals(77, g.groupId);
        assertEquals("个", g.unitName);
        Sku a = new Sku(0, new GoodsSummary(new JSONObject("{\"id\":5}")), new JSONObject("{\"rcggid\":77}"));
        // a carries rcggid 77, equal to groupId. b carries 78.
        Sku b = new Sku(1, new GoodsSummary(new JSONObject("{\"id\":5}")), new JSONObject("{\"rcggid\":78}"));
        g.bindSkus(new Sku[] {a, b, a});
        assertEquals(2, g.skuCount());
        Service s = new Service(new JSONObject("{\"id\":1}"));
        // quantity is set to 77, the goods' group.
        s.quantity = 77;
        g.bindDiscounts(new Service[] {s});
        // status is forced to 0 before the height is read.
        g.status = 0;
        assertEquals(98 + 28 + 140 + 28 + 70, g.getItemHeight());
    }
}
