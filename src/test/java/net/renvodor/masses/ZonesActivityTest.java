/*
 * Opens ZonesActivity as a user does: a click on a home-tab entry, then building the activity from
 * the intent that click started. open() keeps the activity in zones and waits until the adapter
 * exists and loading is over, so goodsList holds the first answer. The tests then cover tab
 * switching and the goods each tab loads, and repeated requests when answers come back empty. They
 * also cover a recycled row's price mark, and card taps that lead to login, detail or the cart.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.data.Goods;
import app.data.WechatUser;

import net.renvodor.masses.widget.MarkTextView;

/** Goods zones, opened from the home tab. */
public class ZonesActivityTest extends HomeTestBase {
    ZonesActivity zones;

    ZonesActivity open(int viewId) {
        home().rootView.findViewById(viewId).performClick();
        zones = Robolectric.buildActivity(ZonesActivity.class, next()).setup().get();
        waitFor(() -> zones.adapter != null && zones.loadingContainer.getVisibility() == View.GONE);
        return zones;
    }

    @Test
    public void zoneTabsLoadTheirGoods() {
        open(R.id.home_lyo_prepbuy);
        assertEquals(text(R.string.goods_column4), zones.titleView.getText().toString());
        assertTrue(zones.goodsList.size() > 0);
        for (Goods g : zones.goodsList) {
            // In the pre-buy zone every goods item is priced above its pre-buy price.
            assertTrue(g.price > g.prepPrice);
        }
        assertEquals(View.GONE, zones.emptyLayout.getVisibility());

        zones.typeTabs[3].performClick();
        assertEquals(text(R.string.goods_column0), zones.titleView.getText().toString());
        // The old list is still non-empty, so the wait also needs the first goods to have status
        // 3. That marks the new tab's answer as arrived.
        waitFor(() -> zones.loadingContainer.getVisibility() == View.GONE && zones.goodsList.size() > 0 && zones.goodsList.get(0).status == 3);
        for (Goods g : zones.goodsList) {
            assertEquals(4, g.label);
        }
    }

    @Test
    public void emptyAnswersAreTriedFourTimes() {
        open(R.id.home_lyo_prepbuy);
        withEmptyAnswers(() -> {
            zones.typeTabs[3].performClick(); // a zone's goods
            // Four calls to the path must be made while answers are empty.
            waitForCalls(4, "/goods_datas");
            // Clears the record, so the pre-buy count starts from zero.
            answered.clear();
            zones.typeTabs[4].performClick(); // the pre-buy goods
            waitForCalls(4, "/prepbuy_datas");
        });
    }

    @Test
    public void aReusedRowDrawsItsOwnSavingAtItsWidth() {
        open(R.id.home_lyo_prepbuy);
        View row = zones.adapter.getView(0, null, zones.listView);
        MarkTextView mark = row.findViewById(R.id.goods_price_off);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        mark.layout(0, 0, 200, 60);
        mark.draw(canvas);
        // Finds the first goods whose rankA differs from the first one's, so the reused row must
        // show a different mark.
        int i = 1;
        while (zones.goodsList.get(i).rankA == zones.goodsList.get(0).rankA) {
            i++;
        }
        zones.adapter.getView(i, row, zones.listView); // the row scrolled out is shown for another goods
        mark.draw(canvas);
        // After the reuse, the cached text layout must hold the new goods' text, not the first
        // row's.
        assertEquals(mark.getText().toString(), mark.textLayout.getText().toString());
        mark.layout(0, 0, 300, 60);
        mark.draw(canvas);
        // After relayout at 300 pixels, the layout's width must follow the text bounds measured on
        // this draw.
        assertEquals((int) mark.textBounds.width(), mark.textLayout.getWidth());
    }

    @Test
    public void zoneGoodsOpensDetailOrGoesToCart() throws Exception {
        open(R.id.home_tv_newuser_more);
        tapCard(zones.adapter, 0, R.id.goods_sale_button);
        // Without a signed-in user, the sale button leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(zones).getNextStartedActivity().getComponent().getClassName());

        signIn("zones-z2");
        // The application's wechatUser is set to the same unionid that signIn used.
        app().wechatUser = new WechatUser(new JSONObject("{\"unionid\":\"zones-z2\",\"openid\":\"openid-zones-z2\"}"));
        tapCard(zones.adapter, 0, R.id.goods_img_icon);
        Intent intent = shadowOf(zones).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(zones.adapter.items.get(0).id, ((Goods) intent.getSerializableExtra("goods")).id);
        // A result of 1 from the detail screen means go to the cart. Zones finishes and passes
        // that result to its caller.
        shadowOf(zones).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("result", 1)); // "to the cart"
        assertTrue(zones.isFinishing());
        assertEquals(1, shadowOf(zones).getResultIntent().getIntExtra("result", 0));

        // The first goods whose countGrade is 1 or less. Tapping its sale button is expected to
        // end in the shopcart_data_ok toast.
        int i = 0;
        while (zones.adapter.items.get(i).countGrade > 1) {
            i++;
        }
        tapCard(zones.adapter, i, R.id.goods_sale_button);
        waitFor(() -> text(R.string.shopcart_data_ok).equals(ShadowToast.getTextOfLatestToast()));
    }
}
