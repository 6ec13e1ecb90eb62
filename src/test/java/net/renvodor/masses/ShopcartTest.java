package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.adapter.holder.GoodsDetailHolder;
import app.data.Goods;
import app.data.GoodsSummary;
import app.net.http.AppUtils;
import app.ui.ShopcartFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart tab (ShopcartFragment in MainActivity), G1-G14. */
public class ShopcartTest extends ShopTestBase {
    MainActivity main;
    ShopcartFragment cart;

    /** Puts goods in the cart as the goods screens do (BirdApplication.addToCart). */
    void addToCart(int goodsId, int rcggid, double count) throws Exception {
        Goods g = new Goods(app().goodsCategories, new GoodsSummary(new JSONObject().put("id", goodsId)),
                new JSONObject().put("rcggid", rcggid).put("salemax", 10), goodsId, 0, 0, 0);
        final int[] got = {-1};
        app().addToCart(g, count, (c, a, o) -> got[0] = c);
        waitFor(() -> got[0] >= 0);
        assertEquals(0, got[0]);
    }

    /** A server call through the app's HttpUtils; returns the answer. */
    JSONObject call(String url, JSONObject params) {
        final JSONObject[] got = {null};
        app().apiClient.postAsync(url, params, null, 0, r -> got[0] = r.json != null ? r.json : new JSONObject());
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /** A delivery address on the server, saved as AddressActivity does (address_add). */
    void addAddress(String consignee, double lat, double lng) throws Exception {
        call(AppUtils.miniappUrl("/address_add"), new JSONObject().put("uid", app().user.id).put("region_id", app().region.id)
                .put("consignee", consignee).put("phone", "13912345678").put("address", "科技南路-:" + consignee)
                .put("latitude", lat).put("longitude", lng));
    }

    JSONArray serverCart() throws Exception {
        return call(AppUtils.tradeUrl("/shopcart_datas"), new JSONObject().put("uid", app().user.id)
                .put("region_id", app().region.id)).getJSONArray("datas");
    }

    /** Signs in, fills the cart, adds an address in region 2's 科技园片区 and opens the cart tab. */
    void openCart(String user, int goodsId, int rcggid, double count) throws Exception {
        signIn(user);
        if (goodsId > 0) {
            addToCart(goodsId, rcggid, count);
        }
        addAddress("张三", 22.5405, 113.9345);
        app().displayMetrics = app().getResources().getDisplayMetrics(); // as SplashActivity sets it
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.menuItems[2].performClick();
        cart = (ShopcartFragment) main.pages[2];
        waitFor(() -> cart.reloadPending || cart.cartAdapter != null && cart.selectedTime != null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    GoodsDetailHolder row(int i) {
        idle();
        return (GoodsDetailHolder) cart.goodsListView.getChildAt(i).getTag();
    }

    static void clickDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        idle();
    }

    static void clickItem(AdapterView<?> list, int pos) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int id) {
        return app().getString(id);
    }

    @Test
    public void cartShowsGoodsWithDeliveryDetails() throws Exception {
        openCart("g1", 101, 1001, 2);
        assertEquals(1, cart.cartAdapter.getCount());
        assertEquals("张三", cart.addressNameView.getText().toString());
        assertEquals("科技园片区", cart.addressSignView.getText().toString());
        assertTrue(cart.expressTimesNameView.getText().toString().contains(cart.selectedTime.label));
        // 2 x 3.50 plus region 2's base delivery fee of 4
        assertEquals("已选1件 合计：¥11", cart.countInfoView.getText().toString());
        assertEquals(View.VISIBLE, cart.repurchaseScroll.getVisibility());
    }

    @Test
    public void changeQuantity() throws Exception {
        openCart("g2", 101, 1001, 2);
        row(0).addButton.performClick();
        waitFor(() -> cart.idle);
        assertEquals(3.0, serverCart().getJSONObject(0).getDouble("count"), 0);
        assertEquals("已选1件 合计：¥14.5", cart.countInfoView.getText().toString());
    }

    @Test
    public void reduceBelowMinimumRemovesAfterDialog() throws Exception {
        openCart("g3", 101, 1001, 1);
        row(0).reduceButton.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> cart.idle);
        assertEquals(str(R.string.shopcart_data_removed), toast());
        assertEquals(0, serverCart().length());
        assertEquals(View.VISIBLE, cart.noDataLayout.getVisibility());
    }

    @Test
    public void selectItemsAndSelectAll() throws Exception {
        openCart("g4", 101, 1001, 2);
        addToCart(102, 1002, 1);
        cart.onHidden();
        waitFor(() -> cart.cartAdapter.getCount() == 2 && !cart.loading);
        cart.selectAllCheck.performClick();
        assertEquals("已选0件 合计：¥4", cart.countInfoView.getText().toString());
        row(1).selectCheck.performClick();
        assertEquals("已选1件 合计：¥8.8", cart.countInfoView.getText().toString());
        cart.selectAllCheck.performClick();
        assertEquals("已选2件 合计：¥15.8", cart.countInfoView.getText().toString());
    }

    @Test
    public void deleteSelected() throws Exception {
        openCart("g5", 101, 1001, 2);
        cart.selectAllCheck.performClick();
        cart.deleteView.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.shopcart_nosel), toast());
        cart.selectAllCheck.performClick();
        cart.deleteView.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> cart.idle && cart.noDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, serverCart().length());
    }

    @Test
    public void pickGiftAndService() throws Exception {
        openCart("g6", 401, 4001, 1);
        GoodsDetailHolder h = row(0);
        assertEquals(View.VISIBLE, h.processLayout.getVisibility());
        assertEquals(View.VISIBLE, h.giftLayout.getVisibility());
        idle();
        h.processList.getChildAt(0).findViewById(R.id.processe_check_select).performClick();
        assertEquals("¥3元", cart.processeFeeView.getText().toString());
        h.giftList.getChildAt(0).findViewById(R.id.gift_check_select).performClick();
        assertTrue(h.giftAdapter.items.get(0).selected);
    }
}
