/*
 * Tests the map picker that the address form opens. openMap signs in, sets the app's cached
 * location, clicks the form's choose-address field and builds AddressChoiceActivity from the
 * intent the form started for a result. The picker lists the map centre's own address in row 0,
 * followed by nearby places. The tests follow that list as the camera moves, a category radio is
 * chosen and a keyword tip is taken. They then pick a row and return it to the same form through
 * onActivityResult.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.data.GeoPoint;
import app.data.Location;
import app.ui.MapCameraListener;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.ShopData;

/** The map picker, opened from the address form, answered by the map search stand-in's POI data. */
public class AddressChoiceActivityTest extends ShopTestBase {

    /**
     * Set by openMap, so the pick test can give the picker's result to the form that opened it.
     */
    AddressAddActivity form;

    AddressChoiceActivity openMap() {
        return openMap(22.5431, 114.0579);
    }

    /** The user at a point (the app's cached location) opens the picker from the address form. */
    AddressChoiceActivity openMap(double lat, double lng) {
        signIn("a5-user");
        // The picker starts from app().location, so this value decides which places the first
        // search returns.
        app().location = new GeoPoint(lat, lng);
        form = Robolectric.buildActivity(AddressAddActivity.class).setup().get();
        form.findViewById(R.id.address_add_tv_address_choice).performClick();
        Intent open = shadowOf(form).getNextStartedActivityForResult().intent;
        AddressChoiceActivity map = Robolectric.buildActivity(AddressChoiceActivity.class, open).setup().get();
        // More than one row means nearby places have come in, not only the centre's address in row
        // 0.
        waitFor(() -> map.resultAdapter.getCount() > 1);
        return map;
    }

    /**
     * Joins every row title with a trailing comma, so a whole list can be compared in order as one
     * string.
     */
    static String titles(AddressChoiceActivity map) {
        StringBuilder s = new StringBuilder();
        for (PoiItem item : map.resultAdapter.items) {
            s.append(item.getTitle()).append(',');
        }
        return s.toString();
    }

    @Test
    public void dragCategoryTipAndPickReachTheForm() {
        AddressChoiceActivity map = openMap();
        // row 0 is the centre's own address, then the homes nearest the cached location
        assertTrue(titles(map), titles(map).startsWith("广东省深圳市福田区福田街道,福华花园,"));
        // the map reports a drag's end to the listener the screen registers
        new MapCameraListener(map).onCameraChangeFinish(new CameraPosition(new LatLng(22.55, 114.03), 16f, 0f, 0f));
        // After the drag, the new centre's address and the places near it replace the old rows.
        waitFor(() -> titles(map).contains("香蜜湖花园"));
        assertEquals("广东省深圳市福田区香蜜湖街道,香蜜湖花园,", titles(map));
        map.findViewById(R.id.radio1).performClick(); // no school within 1000 m
        waitFor(() -> titles(map).equals("广东省深圳市福田区香蜜湖街道,"));

        // Typing a keyword fills the input's tip adapter. The test waits for two tips, then calls
        // the item listener directly for tip 0.
        map.keywordInput.setText("会展");
        waitFor(() -> map.keywordInput.getAdapter() != null && map.keywordInput.getAdapter().getCount() == 2);
        map.keywordInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> titles(map).startsWith("会展中心写字楼,福田实验中学,"));

        // Picks row 1, 福田实验中学, whose point is returned under "address_data" when OK is pressed.
        map.resultList.performItemClick(null, 1, 1);
        map.okButton.performClick();
        ShadowActivity result = shadowOf(map);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Location picked = (Location) result.getResultIntent().getSerializableExtra("address_data");
        assertEquals(22.5415, picked.latitude, 1e-9);
        // The form fills its address text and longitude from the picker's result intent.
        form.onActivityResult(1033, result.getResultCode(), result.getResultIntent());
        assertEquals("福田实验中学", ((TextView) form.findViewById(R.id.address_add_tv_address)).getText().toString());
        assertEquals(114.055, form.longitude, 1e-9);
    }

    @Test
    public void everyDeliveryAreaOffersPlacesInIt() throws Exception {
        // For every delivery area in ShopData, the picker opened at the area's centre must offer
        // row 1 within the area's radius, measured with ShopData.distance. The area's name is the
        // failure message.
        for (JSONObject area : ShopData.load().areas.values()) {
            AddressChoiceActivity map = openMap(area.getDouble("latitude"), area.getDouble("longitude"));
            LatLonPoint place = map.resultAdapter.items.get(1).getLatLonPoint();
            assertTrue(area.getString("name"), ShopData.distance(place.getLatitude(), place.getLongitude(), area.getDouble("latitude"),
                    area.getDouble("longitude")) <= area.getInt("radius"));
        }
    }

    @Test
    public void okWithoutPickAsksForOneAndBackReturnsNothing() {
        AddressChoiceActivity map = openMap();
        map.okButton.performClick();
        // OK before any pick only toasts search_select.
        assertEquals(map.getString(R.string.search_select), ShadowToast.getTextOfLatestToast());
        // The back control finishes the picker, and its result intent carries no "address_data".
        map.findViewById(R.id.address_choice_rlyo_navi_back).performClick();
        assertTrue(map.isFinishing());
        assertNull(shadowOf(map).getResultIntent().getSerializableExtra("address_data"));
    }
}
