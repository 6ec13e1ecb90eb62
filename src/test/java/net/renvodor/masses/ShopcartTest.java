/*
 * Tests the cart tab of MainActivity. Each test passes its own id string to openCart or prepare,
 * puts goods into the server's cart and opens the tab. It then clicks rows, dialogs and popups,
 * and reads the fragment's fields and serverCart to check counts, yuan totals and fees. Amounts in
 * the app's data are in hundredths of a yuan: a service price of 250 shows as 2.5, and a ¥11 total
 * reaches the confirm screen as 1100. withEmptyAnswers and answered count the retries of the
 * fragment's static loaders.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.adapter.holder.GoodsDetailHolder;
import app.data.ConsigneeAddress;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Service;
import app.net.http.AppUtils;
import app.ui.ShopcartFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart tab (ShopcartFragment in MainActivity). */
public class ShopcartTest extends CartTestBase {
    @Test
    public void cartShowsGoodsWithDeliveryDetails() throws Exception {
        // Two of goods 101 in group 1001, which the totals below price at 3.50 each.
        openCart("g1", 101, 1001, 2);
        assertEquals(1, cart.cartAdapter.getCount());
        assertEquals("张三", cart.addressNameView.getText().toString());
        assertEquals("科技园片区", cart.addressSignView.getText().toString());
        assertTrue(cart.expressTimesNameView.getText().toString().contains(cart.selectedTime.label));
        // 2 x 3.50 plus region 2's base delivery fee of 4
        assertEquals("已选1件 合计：¥11", cart.countInfoView.getText().toString());
        assertEquals(View.VISIBLE, cart.repurchaseScroll.getVisibility());
        // the first delivery day is today's date, or a day after it (the device clock is the real one)
        java.time.LocalDate day = java.time.LocalDate.of(cart.selectedDate.year, cart.selectedDate.month, cart.selectedDate.day);
        // The date must be today or tomorrow; both sides use the clock that setDeviceClock
        // aligned.
        assertTrue(day.toString(), !day.isBefore(java.time.LocalDate.now()) && day.isBefore(java.time.LocalDate.now().plusDays(2)));
    }

    @Test
    public void emptyAnswersForTheCartsGoodsAreRetriedAndKeepTheCart() throws Exception {
        openCart("g1e", 101, 1001, 2);
        JSONArray lines = serverCart();
        withEmptyAnswers(() -> {
            // The loader is called directly with the server's own lines; every call is answered
            // empty, and the wait ends on the server_data_error toast once retrying stops.
            ShopcartFragment.loadGradeIds(cart, lines, 0);
            waitFor(() -> str(R.string.server_data_error).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(65, answered.size()); // tried 65 times
        // The failed reload leaves the content already shown in place rather than switching to the
        // empty view.
        assertEquals(View.VISIBLE, cart.contentLayout.getVisibility());
    }

    @Test
    public void emptyAnswersForDeliveryTimesAndPickupStoresAreRetried() throws Exception {
        openCart("g1f", 101, 1001, 2);
        withEmptyAnswers(() -> {
            // With empty answers, the fee loader retries until 65 calls have gone to
            // /express_datas and the store loader until 4 have gone to /region_store_datas;
            // answered is cleared between them so each count starts from zero.
            ShopcartFragment.loadExpressFee(cart, cart.selectedAddress.zone.id, false, 0);
            waitForCalls(65, "/express_datas");
            answered.clear();
            ShopcartFragment.loadRegionStores(cart, 0);
            waitForCalls(4, "/region_store_datas");
        });
    }

    @Test
    public void rebuyLineShowsItsLimitInYuan() throws Exception {
        openCart("g1r", 106, 1007, 1);
        // The rebuy text shows the threshold and the lowered price in yuan, 2 and 3.8.
        assertEquals("再次购买满2元，此商品3.8元", row(0).repurchaseText.getText().toString());
    }

    @Test
    public void rebuyPriceGoesWithTheOrderLine() throws Exception {
        prepare("g1rp", 106, 1007, 1); // 4.2, or 3.8 once the rest of the cart passes 2
        addToCart(101, 1001, 2);
        open();
        // Checkout fills checkoutGoods with one line per row. Goods 101 at 2 x 3.50 = 7 passes the
        // 2 yuan threshold, so group 1007 goes at 380 and the other line at 350.
        cart.buyView.performClick();
        JSONArray lines = app().checkoutGoods;
        assertEquals(2, lines.length());
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            assertEquals(line.getInt("rcggid") == 1007 ? 380 : 350, line.getInt("price"));
        }
    }

    @Test
    public void changeQuantity() throws Exception {
        openCart("g2", 101, 1001, 2);
        GoodsDetailHolder h = row(0);
        h.addButton.performClick();
        h.addButton.performClick(); // ignored while the first change is pending
        waitFor(() -> cart.idle);
        // Only one click took effect, so the server count is 3 and the total is 3 x 3.50 + 4 =
        // 14.5.
        assertEquals(3.0, serverCart().getJSONObject(0).getDouble("count"), 0);
        assertEquals("已选1件 合计：¥14.5", cart.countInfoView.getText().toString());
    }

    @Test
    public void reduceBelowMinimumRemovesAfterDialog() throws Exception {
        openCart("g3", 101, 1001, 1);
        // Reducing from 1 goes below the minimum, which asks first; confirming deletes the row,
        // leaves the server cart empty and shows the empty view.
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
        // onHidden reloads the cart, so the row added on the server appears.
        cart.onHidden();
        waitFor(() -> cart.cartAdapter.getCount() == 2 && !cart.loading);
        cart.selectAllCheck.performClick();
        // With nothing selected only the base fee of 4 is left; row 1 alone gives 4.8 + 4 = 8.8,
        // and both rows give 7 + 4.8 + 4 = 15.8.
        assertEquals("已选0件 合计：¥4", cart.countInfoView.getText().toString());
        row(1).selectCheck.performClick();
        assertEquals("已选1件 合计：¥8.8", cart.countInfoView.getText().toString());
        cart.selectAllCheck.performClick();
        assertEquals("已选2件 合计：¥15.8", cart.countInfoView.getText().toString());
    }

    @Test
    public void deleteSelected() throws Exception {
        prepare("g5", 101, 1001, 2);
        addToCart(102, 1002, 1);
        open();
        cart.selectAllCheck.performClick();
        // With nothing selected, the confirmed delete is refused with the shopcart_nosel toast;
        // the second round selects all first.
        cart.deleteView.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.shopcart_nosel), toast());
        cart.selectAllCheck.performClick();
        cart.deleteView.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> cart.idle && cart.noDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(0, cart.cartAdapter.getCount());
        assertEquals(0, serverCart().length());
    }

    @Test
    public void serviceOfARemovedRowIsNotCountedForTheNext() throws Exception {
        prepare("g6r", 301, 3001, 0.5); // 五花肉 offers 切块 and 绞肉; 菠菜 offers none
        addToCart(102, 1002, 1);
        open();
        row(0).processList.getChildAt(0).findViewById(R.id.processe_check_select).performClick();
        // Choosing the first service of row 0 makes the service fee 2 yuan.
        assertEquals("¥2元", cart.processeFeeView.getText().toString());
        // Reducing the half unit goes below the minimum, so confirming removes row 0 and the other
        // goods moves up to row 0.
        row(0).reduceButton.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> cart.idle && cart.cartAdapter.getCount() == 1);
        row(0).addButton.performClick();
        waitFor(() -> cart.idle);
        // The row now at position 0 must show no services and the fee must drop to 0, because the
        // removed row's choice is not carried over; 2 x 4.8 + 4 = 13.6.
        assertEquals(0, row(0).processAdapter.getCount());
        assertEquals("¥0元", cart.processeFeeView.getText().toString());
        assertEquals("已选1件 合计：¥13.6", cart.countInfoView.getText().toString());
    }

    @Test
    public void pickGiftAndService() throws Exception {
        openCart("g6", 401, 4001, 1);
        GoodsDetailHolder h = row(0);
        assertEquals(View.VISIBLE, h.processLayout.getVisibility());
        assertEquals(View.VISIBLE, h.giftLayout.getVisibility());
        idle();
        // The first service of this goods costs 3 yuan.
        h.processList.getChildAt(0).findViewById(R.id.processe_check_select).performClick();
        assertEquals("¥3元", cart.processeFeeView.getText().toString());
        View giftCheck = h.giftList.getChildAt(0).findViewById(R.id.gift_check_select);
        assertEquals(View.VISIBLE, giftCheck.getVisibility());
        giftCheck.performClick();
        assertTrue(h.giftAdapter.items.get(0).selected);
        // a service's price shows in yuan with its fraction
        assertEquals("3", ((TextView) h.processList.getChildAt(0).findViewById(R.id.processe_txv_price)).getText().toString());
        Service service = h.processAdapter.items.get(0);
        // A price of 250 binds as "2.5"; it is set back to 300 so that checkout sends the real
        // price.
        service.price = 250;
        View priced = h.processAdapter.getView(0, null, h.processList);
        assertEquals("2.5", ((TextView) priced.findViewById(R.id.processe_txv_price)).getText().toString());
        service.price = 300;
        // both go with the order at checkout
        cart.buyView.performClick();
        // Checkout copies the chosen service and gift into app().checkoutProcesses and
        // checkoutGifts.
        assertEquals(300, app().checkoutProcesses.getJSONObject(0).getInt("price"));
        assertEquals(401, app().checkoutGifts.getJSONObject(0).getInt("goods_id"));
    }

    @Test
    public void deliverToAnotherAddress() throws Exception {
        prepare("g7", 101, 1001, 2);
        addAddress("李四", 22.5200, 113.9450);
        open();
        assertEquals("深圳湾片区", cart.addressSignView.getText().toString());
        // 7 yuan is below the zone's 49 yuan minimum: 4 yuan more on the base fee
        assertEquals("已选1件 合计：¥15", cart.countInfoView.getText().toString());
        assertTrue(cart.expressFeeView.getText().toString().contains("订单不满49元加收4元"));
        cart.addressPanel.performClick();
        // Position 1 of the address popup is the first address, in 科技园片区; switching back must
        // return the total to 11.
        clickItem(cart.addressPopup.addressList, 1);
        waitFor(() -> "科技园片区".equals(cart.addressSignView.getText().toString()) && !cart.loading);
        assertEquals("张三", cart.selectedAddress.consignee);
        waitFor(() -> "已选1件 合计：¥11".equals(cart.countInfoView.getText().toString()));
        // Type 0 in express_address.dat marks delivery to an address, against 1 for store pickup
        // in pickUpAtStore.
        assertEquals(0, AppUtils.readJsonFromFile(main, "express_address.dat").getInt("type"));
        JSONObject mine = new JSONObject().put("uid", app().user.id);
        // The server's address list is polled, since the choice is saved there through its own
        // call.
        waitFor(() -> "张三".equals(call(AppUtils.miniappUrl("/address_datas"), mine).optJSONArray("datas").optJSONObject(0)
                .optString("consignee")));
    }

    @Test
    public void pickUpAtStore() throws Exception {
        openCart("g8", 101, 1001, 2);
        cart.expressPickView.performClick();
        // Each store click checks the consignee first and then the phone: an empty name and a
        // seven-digit phone are refused with their hint toasts, and eleven digits pass.
        cart.storePopup.consigneeEdit.setText("");
        clickItem(cart.storePopup.storeList, 0);
        assertEquals(str(R.string.store_et_consignee_hint), toast());
        cart.storePopup.consigneeEdit.setText("王五");
        cart.storePopup.phoneEdit.setText("1391234");
        clickItem(cart.storePopup.storeList, 0);
        assertEquals(str(R.string.store_et_phone_hint), toast());
        cart.storePopup.phoneEdit.setText("13912340000");
        clickItem(cart.storePopup.storeList, 0);
        // State 1 marks the selected address as a pickup store.
        assertEquals(1, cart.selectedAddress.state);
        waitFor(() -> str(R.string.shopcart_express_pick).equals(cart.addressSignView.getText().toString()));
        JSONObject saved = AppUtils.readJsonFromFile(main, "express_address.dat");
        assertEquals(1, saved.getInt("type"));
        assertEquals("王五", saved.getJSONObject("store").getString("consignee"));
        // the next load of the cart starts from the saved pickup store
        cart.selectedAddress = null;
        cart.onHidden();
        waitFor(() -> cart.selectedAddress != null);
        assertEquals(1, cart.selectedAddress.state);
        assertEquals("王五", cart.selectedAddress.consignee);
    }

    @Test
    public void chooseDeliveryDateAndTime() throws Exception {
        openCart("g9", 101, 1001, 2);
        cart.expressTimesLayout.performClick();
        app.popup.ExpressPopup popup = cart.deliveryTimePopup;
        // The popup fills its dates through a call of its own; selectedPosition stays negative
        // until then.
        waitFor(() -> popup.dateAdapter.selectedPosition >= 0);
        // an order of mine already goes out in that slot (order_add as the confirm screen sends it);
        // the last day is a later one, which offers every slot whatever the time of day
        int last = popup.dateItems.size() - 1;
        app.data.DayLabel d = popup.dateItems.get(last);
        app.data.DeliveryTimeSlot t = popup.timeSlotArray[2];
        // The order is sent through tradeUrl for slot 2 of the last day, with one of goods 102 in
        // group 1002.
        call(AppUtils.tradeUrl("/order_add"), new JSONObject().put("uid", app().user.id).put("region_id", app().region.id)
                .put("pay_type", 1).put("datas", new JSONObject().put("pay_fee", 500).put("goods",
                        new JSONArray().put(new JSONObject().put("goods_id", 102).put("rcggid", 1002).put("count", 1))))
                .put("express_time", new JSONObject().put("year", d.year).put("month", d.month).put("day", d.day)
                        .put("hour", t.hour).put("minute", t.minute)));
        clickItem(popup.dateGrid, last);
        clickItem(popup.timeGrid, 2);
        // Picking a time closes the popup, and the choice lands in selectedDate and selectedTime.
        waitFor(() -> !popup.shown);
        assertEquals(d, cart.selectedDate);
        assertEquals(t, cart.selectedTime);
        waitFor(() -> cart.expressTimesNameView.getText().toString().equals(cart.selectedDate.label + " " + cart.selectedTime.label));
        // merged with that order: no delivery fee
        waitFor(() -> cart.expressFeeView.getText().toString().startsWith(str(R.string.express_merged)));
        // With the fee waived, only the goods remain: 2 x 3.50 = 7.
        assertEquals("已选1件 合计：¥7", cart.countInfoView.getText().toString());
    }

    @Test
    public void addingAboveTheLimitIsRefused() throws Exception {
        openCart("g2max", 101, 1001, 10); // salemax 10
        row(0).addButton.performClick();
        // The toast starts with the limit text followed by 10, and the server count stays at 10.
        assertTrue(toast().startsWith(str(R.string.shopcart_maxlimit) + "10"));
        assertEquals(10.0, serverCart().getJSONObject(0).getDouble("count"), 0);
    }

    @Test
    public void pausedStoreTakesNoOrders() throws Exception {
        openCart("g14p", 101, 1001, 2);
        // the user switches to region 3, whose store is paused (flag 1), as the region switch loads it
        app().fetchRegionData(main, 3, 0, new app.ui.ServerDataCallback(cart));
        waitFor(() -> app().region.id == 3);
        cart.buyView.performClick();
        // Buying is refused with the shopcart_paush toast.
        assertEquals(str(R.string.shopcart_paush), toast());
    }

    @Test
    public void switchToRegionOfAddress() throws Exception {
        prepare("g10", 101, 1001, 2);
        addAddress("王五", 22.5431, 114.0579); // in region 1's 福华片区
        open();
        // The address lies outside the current region, so the cart offers to switch; confirming
        // moves to region 1 and hides the offer.
        assertEquals(View.VISIBLE, cart.exchangeRegionLayout.getVisibility());
        assertEquals(str(R.string.shopcart_not_in), cart.addressSignView.getText().toString());
        cart.exchangeRegionLayout.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> app().region.id == 1 && cart.exchangeRegionLayout.getVisibility() == View.GONE);
    }

    @Test
    public void addAddressFromCart() throws Exception {
        openCart("g11", 0, 0, 0);
        cart.addressAddView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
        // AddressActivity gets the user's id as uid; with no user signed in, the same click opens
        // LoginActivity instead.
        assertEquals(app().user.id, next.getIntExtra("uid", 0));
        app().user = null;
        cart.addressAddView.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rebuyGoodsBoughtBefore() throws Exception {
        openCart("g12", 101, 1001, 2);
        // The repurchase adapter is made only after its own load, so it is waited on.
        waitFor(() -> cart.repurchaseAdapter != null);
        Goods g = (Goods) cart.repurchaseAdapter.items.get(0);
        cart.repurchaseAdapter.getView(0, null, cart.repurchaseGrid).findViewById(R.id.goods_sale_button).performClick();
        waitFor(() -> str(R.string.shopcart_data_ok).equals(toast()));
        waitFor(() -> cart.cartAdapter.getCount() == 2);
        assertEquals(2, serverCart().length());
        // The rebought goods becomes the server's second cart line, in the suggestion's group.
        assertEquals(g.groupId, serverCart().getJSONObject(1).getInt("rcggid"));
    }

    @Test
    public void goShoppingFromEmptyCart() throws Exception {
        openCart("g13", 0, 0, 0);
        assertEquals(View.VISIBLE, cart.noDataLayout.getVisibility());
        cart.goCategoryLayout.performClick();
        // Clicking goCategoryLayout switches MainActivity to page 1.
        assertEquals(1, main.currentPage);
    }

    @Test
    public void checkOutOpensConfirm() throws Exception {
        openCart("g14", 101, 1001, 2);
        ConsigneeAddress address = cart.selectedAddress;
        cart.selectedAddress = null;
        // With no address, the buy click stops at the express_times_no_address toast.
        cart.buyView.performClick();
        assertEquals(str(R.string.express_times_no_address), toast());
        cart.selectedAddress = address;
        cart.buyView.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // 上海青 offers a processing service, so the code asks once more
        assertEquals(str(R.string.confirm_confirm_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), next.getComponent().getClassName());
        // In hundredths of a yuan: 700 for goods plus 400 for delivery gives 1100.
        assertEquals(1100, next.getIntExtra("total_fee", 0));
        assertEquals(700, next.getIntExtra("goods_fee", 0));
        assertEquals(400, next.getIntExtra("express_fee", 0));
        assertEquals(cart.selectedTime, next.getSerializableExtra("time"));
        assertEquals(1001, app().checkoutGoods.getJSONObject(0).getInt("rcggid"));
    }

    @Test
    public void rowReusedForARegularPriceIsNotStruckThrough() throws Exception {
        openCart("g15", 101, 1001, 2);
        Goods g = cart.cartAdapter.items.get(0);
        g.priceMode = 88; // a new-user price strikes the regular one through
        g.originalPrice = 300;
        View v = cart.cartAdapter.getView(0, null, cart.goodsListView);
        GoodsDetailHolder h = (GoodsDetailHolder) v.getTag();
        // The binding strikes the price through for price mode 88.
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, h.priceYuanText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        g.priceMode = 0;
        // Rebinding into the same view with mode 0 must clear the flag on both price texts, since
        // a reused view keeps its paint flags.
        cart.cartAdapter.getView(0, v, cart.goodsListView);
        assertEquals(0, h.priceYuanText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(0, h.priceUnitText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
