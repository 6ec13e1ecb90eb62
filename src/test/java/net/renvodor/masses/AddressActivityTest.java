/*
 * Walks the address book flow from the Me page, through the form and the map picker, back to the
 * book and then the cart. Each screen is built from the intent the previous one started. Results
 * are then checked both on the server, through the address_datas request, and on screen, including
 * the masked phone.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.data.ConsigneeAddress;
import app.data.GeoPoint;
import app.ui.ShopcartFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The address book, opened from "Me", and an address added through the map. */
public class AddressActivityTest extends ShopTestBase {

    /** address_datas of the user, as the server holds them. */
    static JSONArray addressDatas(int uid) throws Exception {
        // optJSONArray returns null if the reply holds no "datas" array.
        return post("/address_datas", "uid", uid).optJSONArray("datas");
    }

    @Test
    public void addressAddedOnTheMapShowsInTheBookAndTheCart() throws Exception {
        // A fresh user has no addresses, so the book first shows its no-data layout.
        int uid = signIn("a1-user").id;
        // The location is set before MainActivity opens.
        app().location = new GeoPoint(22.5431, 114.0579);
        MainActivity main = open(MainActivity.class, new Intent());
        main.switchPage(4);
        // Idling the main looper runs the work the page switch posted, so the Me page's views
        // exist before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.my_lyo_item_address).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(uid, open.getIntExtra("uid", 0));
        // setup takes the book through create, start and resume. The controller is kept so it can
        // be paused and resumed later.
        ActivityController<AddressActivity> bookc = Robolectric.buildActivity(AddressActivity.class, open).setup();
        AddressActivity book = bookc.get();
        waitFor(() -> book.noDataLayout.getVisibility() == View.VISIBLE);

        book.addButton.performClick();
        AddressAddActivity form = Robolectric.buildActivity(AddressAddActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
        form.chooseButton.performClick();
        AddressChoiceActivity map = Robolectric.buildActivity(AddressChoiceActivity.class,
                shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
        // Item 1 is picked, so the list must hold more than one entry first.
        waitFor(() -> map.resultAdapter.getCount() > 1);
        map.resultList.performItemClick(null, 1, 1);
        map.okButton.performClick();
        // The map's result code and intent are passed to the form by hand, with request code 1033.
        form.onActivityResult(1033, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ((EditText) form.findViewById(R.id.address_add_et_consignee)).setText("王小明");
        ((EditText) form.findViewById(R.id.address_add_et_phone)).setText("13812345678");
        ((EditText) form.findViewById(R.id.address_add_et_address_num)).setText("3栋501");
        form.saveButton.performClick();
        waitFor(form::isFinishing);

        JSONObject saved = addressDatas(uid).getJSONObject(0);
        // The address is the picked place's name, then "-:", then the house number. The latitude
        // 22.5445 comes from the picked result, not from the 22.5431 set as the location.
        assertEquals("福华花园-:3栋501", saved.getString("address"));
        assertEquals(22.5445, saved.getDouble("latitude"), 1e-9);
        // A pause and resume makes the book load the list again, now with the new address.
        bookc.pause().resume();
        waitFor(() -> book.addressAdapter.getCount() == 1);
        View row = book.addressAdapter.getView(0, null, book.addressListView);
        // An 11-digit phone keeps its first 4 and last 4 digits, with "***" in between.
        assertEquals("1381***5678", ((TextView) row.findViewById(R.id.address_tv_phone)).getText().toString());
        row.findViewById(R.id.address_tv_modify).performClick();
        Intent edit = shadowOf(book).getNextStartedActivity();
        // The edit screen gets the whole address as a serializable extra, with the saved id.
        assertEquals(saved.getInt("id"), ((ConsigneeAddress) edit.getSerializableExtra("address_data")).id);
        // the cart offers it as its default address
        main.switchPage(2);
        // The cart page is read from pages[2], the index passed to switchPage.
        ShopcartFragment cart = (ShopcartFragment) main.pages[2];
        waitFor(() -> cart.selectedAddress != null);
        assertEquals(saved.getInt("id"), cart.selectedAddress.id);
    }

    @Test
    public void addressWithAShortPhoneShowsInTheBook() throws Exception {
        int uid = signIn("a2-user").id;
        // The address is stored straight on the server, with no screens involved.
        post("/address_add", "uid", uid, "region_id", app().region.id, "consignee", "李四", "phone", "110",
                "address", "福华三路-:1号", "latitude", 22.5431, "longitude", 114.0579);
        AddressActivity book = open(AddressActivity.class, new Intent().putExtra("uid", uid));
        waitFor(() -> book.addressAdapter != null && book.addressAdapter.getCount() == 1);
        View row = book.addressAdapter.getView(0, null, book.addressListView);
        // The 3-digit phone is shown in full, followed by "***".
        assertEquals("110***", ((TextView) row.findViewById(R.id.address_tv_phone)).getText().toString());
    }
}
