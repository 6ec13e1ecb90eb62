/*
 * Drives the address form (AddressAddActivity) under Robolectric. A fresh form refuses to save
 * until position, phone, consignee and house number all pass, checked one at a time, and a form
 * that passes is then sent to LoginActivity. The edit and delete tests first call openEditForm,
 * which stores one address on the server, opens the address book for that uid, waits for its
 * single row, presses the row's modify link and builds the form from the intent the book started.
 * Results are read back from the server with AddressActivityTest.addressDatas. Each test signs in
 * its own user so the book holds only the one address.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.data.Location;
import app.net.http.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The address form's checks, editing and deleting an address, the form opened from the address book. */
public class AddressAddActivityTest extends ShopTestBase {

    /** Saves an address for uid on the server, opens the book and the form on its modify link. */
    AddressAddActivity openEditForm(int uid) throws Exception {
        // The stored address joins the place name and the house number with "-:". The edit test
        // expects the form to split "金田新村-:2号" into the address text "金田新村" and the number field
        // "2号".
        JSONObject p = new JSONObject().put("uid", uid).put("region_id", app().region.id).put("consignee", "李四")
                .put("phone", "13900001111").put("address", "金田新村-:2号").put("latitude", 22.541).put("longitude", 114.062);
        call(AppUtils.miniappUrl("/address_add"), p);
        // The book is built with the uid extra so it lists that user's addresses. The wait on
        // getCount()==1 holds until the list reply has been handled.
        AddressActivity book = Robolectric.buildActivity(AddressActivity.class, new Intent().putExtra("uid", uid)).setup().get();
        waitFor(() -> book.addressAdapter.getCount() == 1);
        // The row view is inflated straight from the adapter, so the click reaches the modify
        // link's listener without a layout pass. The book then starts the form, and the next
        // started intent is that form's.
        book.addressAdapter.getView(0, null, book.addressListView).findViewById(R.id.address_tv_modify).performClick();
        return Robolectric.buildActivity(AddressAddActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
    }

    void type(AddressAddActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Each call proves which check stopped the save, because the latest toast must equal the given
     * hint string.
     */
    void saveExpecting(AddressAddActivity form, int hint) {
        form.saveButton.performClick();
        assertEquals(form.getString(hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formChecksEachFieldInOrderThenAGuestLogsIn() {
        AddressAddActivity form = Robolectric.buildActivity(AddressAddActivity.class).setup().get();
        // A form opened without an address to edit hides its delete button.
        assertEquals(View.GONE, form.deleteButton.getVisibility());
        // With nothing filled in, the position check is the first to fail.
        saveExpecting(form, R.string.address_add_position_hint);
        Location picked = new Location();
        picked.latitude = 22.5445;
        picked.longitude = 114.0565;
        picked.address = "福华花园";
        Bundle b = new Bundle();
        b.putSerializable("address_data", picked);
        // Hands the form a picked place under "address_data", as the map picker returns it. This
        // fills the position, so the next check is reached.
        form.onActivityResult(1033, android.app.Activity.RESULT_OK, new Intent().putExtras(b));
        // "1381234" is rejected by the phone check, while "13812345" passes and leaves the
        // consignee check next.
        type(form, R.id.address_add_et_phone, "1381234");
        saveExpecting(form, R.string.address_add_phone_hint);
        type(form, R.id.address_add_et_phone, "13812345");
        saveExpecting(form, R.string.address_add_consignee_hint);
        type(form, R.id.address_add_et_consignee, "张三");
        saveExpecting(form, R.string.address_add_address_num_tips);
        type(form, R.id.address_add_et_address_num, "1号");
        // This test never signs in. With every field valid, the save starts LoginActivity.
        form.saveButton.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editedAddressIsSaved() throws Exception {
        int uid = signIn("a3-user").id;
        AddressAddActivity form = openEditForm(uid);
        // A form opened from the modify link shows the modify title and the stored address split
        // at "-:".
        assertEquals(form.getString(R.string.address_modify), form.titleView.getText().toString());
        assertEquals("金田新村", form.addressText.getText().toString());
        assertEquals("2号", ((TextView) form.findViewById(R.id.address_add_et_address_num)).getText().toString());
        type(form, R.id.address_add_et_address_num, "5栋");
        type(form, R.id.address_add_et_phone, "13900002222");
        form.saveButton.performClick();
        // Waiting until the form is finishing keeps the server read below from running before the
        // save has closed it.
        waitFor(form::isFinishing);
        JSONObject saved = AddressActivityTest.addressDatas(uid).getJSONObject(0);
        // On the server, the place name and the new number are joined again with "-:".
        assertEquals("金田新村-:5栋", saved.getString("address"));
        assertEquals("13900002222", saved.getString("phone"));
    }

    @Test
    public void confirmedDeleteRemovesTheAddress() throws Exception {
        int uid = signIn("a4-user").id;
        AddressAddActivity form = openEditForm(uid);
        form.deleteButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The address is removed only after the dialog's positive button is pressed. The form
        // finishes after that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertEquals(0, AddressActivityTest.addressDatas(uid).length());
    }

    @Test
    public void deleteAnsweredEmptyStaysOpenWithAnError() throws Exception {
        int uid = signIn("a4-empty").id;
        AddressAddActivity form = openEditForm(uid);
        // Under withEmptyAnswers the confirmed delete does not succeed, and the test waits for the
        // server_data_error toast instead of the form closing.
        withEmptyAnswers(() -> {
            form.deleteButton.performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> form.getString(R.string.server_data_error).equals(ShadowToast.getTextOfLatestToast())); // after three tries
        });
        // After the block the form is still open and the address is still on the server.
        assertEquals(false, form.isFinishing());
        assertEquals(1, AddressActivityTest.addressDatas(uid).length());
    }
}
