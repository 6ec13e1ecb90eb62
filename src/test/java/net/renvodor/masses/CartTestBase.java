/*
 * Base class for the cart tests. prepare signs in, optionally puts one goods grade in the cart and
 * saves a delivery address. open builds MainActivity, clicks its third menu item and waits for the
 * cart fragment. openCart runs both steps, and a test can call them apart to change things in
 * between. The helpers idle the main looper after each click, so posted work has run before a test
 * reads views or dialogs.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import app.adapter.holder.GoodsDetailHolder;
import app.data.Goods;
import app.data.GoodsSummary;
import app.net.http.AppUtils;
import app.ui.ShopcartFragment;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opens the cart tab (ShopcartFragment in MainActivity) with goods and an address, as a user gets there. */
public abstract class CartTestBase extends ShopTestBase {
    MainActivity main;
    ShopcartFragment cart;

    /** Puts goods in the cart as the goods screens do (BirdApplication.addToCart). */
    void addToCart(int goodsId, int rcggid, double count) throws Exception {
        // A Goods built from only an id, the grade's rcggid and salemax 10 is what this helper
        // hands to addToCart.
        Goods g = new Goods(app().goodsUnits, new GoodsSummary(new JSONObject().put("id", goodsId)),
                new JSONObject().put("rcggid", rcggid).put("salemax", 10), goodsId, 0, 0, 0);
        // got starts at -1 so the wait ends on any callback code. The code must then be 0.
        final int[] got = {-1};
        app().addToCart(g, count, (c, a, o) -> got[0] = c);
        waitFor(() -> got[0] >= 0);
        assertEquals(0, got[0]);
    }

    /** A delivery address on the server, saved as AddressActivity does (address_add). */
    void addAddress(String consignee, double lat, double lng) throws Exception {
        call(AppUtils.miniappUrl("/address_add"), new JSONObject().put("uid", app().user.id).put("region_id", app().region.id)
                .put("consignee", consignee).put("phone", "13912345678").put("address", "科技南路-:" + consignee)
                .put("latitude", lat).put("longitude", lng));
    }

    /** Signs in, fills the cart, adds an address in region 2's 科技园片区 and opens the cart tab. */
    void openCart(String user, int goodsId, int rcggid, double count) throws Exception {
        prepare(user, goodsId, rcggid, count);
        open();
    }

    void prepare(String user, int goodsId, int rcggid, double count) throws Exception {
        signIn(user);
        // A goodsId of 0 or less leaves the cart empty while still adding the address.
        if (goodsId > 0) {
            addToCart(goodsId, rcggid, count);
        }
        addAddress("张三", 22.5405, 113.9345);
    }

    void open() {
        main = open(MainActivity.class, new Intent());
        main.menuItems[2].performClick();
        cart = (ShopcartFragment) main.pages[2];
        // && binds tighter than ||. The wait ends when a reload is pending, or when the adapter
        // and the selected delivery time are both set.
        waitFor(() -> cart.reloadPending || cart.cartAdapter != null && cart.selectedTime != null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    GoodsDetailHolder row(int i) {
        idle();
        // Rows are read from the list's laid-out children, so the looper is idled first. Here i
        // counts visible children, not adapter positions.
        return (GoodsDetailHolder) cart.goodsListView.getChildAt(i).getTag();
    }

    static void clickDialog(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        idle();
    }

    static void clickItem(AdapterView<?> list, int pos) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        // Passes a view, position and id built from the adapter, so listeners that read any of
        // them get real values.
        list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int id) {
        return app().getString(id);
    }
}
