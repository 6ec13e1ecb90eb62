/*
 * Drives the "Me" tab of MainActivity under Robolectric. It checks what the tab shows for a
 * signed-in member and for a guest, and which screen each of its rows starts. Each test builds the
 * tab through me(), which signs in if asked, opens the main activity, waits for a region, sets a
 * WeChat user and switches to the fifth tab. opened() then clicks one row and reads back the
 * intent it started. Started intents are taken from the activity's shadow in the order they were
 * started, so each click must be followed by its own read before the next click.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.WechatUser;
import app.net.http.AppUtils;
import app.ui.MyFragment;

/** The "Me" tab: profile, login, orders, region, logout and its other screens. */
public class MyFragmentTest extends ShopTestBase {
    /**
     * The activity opened by the last me() call; opened() and the tests read started intents from
     * its shadow.
     */
    MainActivity main;

    /**
     * Passing null keeps the user a guest: no sign-in is made and no WeChat user is set, so the
     * tab comes up in its logged-out state.
     */
    MyFragment me(String unionid) throws Exception {
        if (unionid != null) {
            signIn(unionid);
        }
        main = open(MainActivity.class, new Intent());
        // The region comes from the home tab's start, and the profile and region rows read it, so
        // the tab is not shown until it exists.
        waitFor(() -> app().region != null);
        if (unionid != null) { // set after the home tab's start, so that its own login can't answer after a logout
            app().wechatUser = new WechatUser(new JSONObject().put("openid", "openid-" + unionid).put("unionid", unionid)
                    .put("nickname", "Lily").put("headimgurl", "http://shop.example/images/head.png"));
        }
        // Index 4 is the fifth entry of both menuItems and pages; idling the main looper then runs
        // the posted work so the fragment's views are filled before it is returned.
        main.menuItems[4].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (MyFragment) main.pages[4];
    }

    /**
     * Yields the started activity's short class name and its "uid" extra, or -1 if the extra is
     * absent; for a user whose id is 57, the coupon row gives ".CouponActivity 57".
     */
    String opened(View row) {
        row.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getIntExtra("uid", -1);
    }

    @Test
    public void profileShowsUserRegionAndVersion() throws Exception {
        MyFragment me = me("y1-user");
        assertEquals("Lily", me.userNameText.getText().toString());
        assertEquals(me.getString(R.string.my_level0), me.userPhoneText.getText().toString());
        app().user.phone = "13800138000"; // a member with a phone number shows it instead
        // loadData runs again because the phone is changed after the tab has drawn; without it the
        // view would still hold the level text.
        me.loadData();
        assertEquals("13800138000", me.userPhoneText.getText().toString());
        assertEquals(app().region.name, me.regionNameText.getText().toString());
        assertEquals("1.0.0", me.versionText.getText().toString());
        AboutActivity about = open(AboutActivity.class, new Intent()); // the package's version agrees
        assertEquals(about.getString(R.string.about_version) + "1.0.0", about.versionView.getText().toString());
        assertEquals(View.GONE, me.loginLayout.getVisibility());
        assertEquals(1, app().region.landerFlag); // this store takes landlords: its row shows
        assertEquals(View.VISIBLE, me.landlordLayout.getVisibility());
    }

    @Test
    public void guestLogsInFromMe() throws Exception {
        MyFragment me = me(null);
        assertEquals(me.getString(R.string.app_nologin), me.userNameText.getText().toString());
        assertEquals(View.GONE, me.logoutLayout.getVisibility());
        // For a guest all four rows take the same path: each click starts LoginActivity for a
        // result instead of its own screen.
        for (View v : new View[] {me.loginLayout, me.headImage, me.addressLayout, me.order1Layout}) {
            v.performClick(); // each asks for the login first
            IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            // The mask keeps the low 16 bits of the request code, so the check holds even if bits
            // above them are added for a request started from a fragment.
            assertEquals(1031, login.requestCode & 0xffff);
        }
    }

    @Test
    public void ordersOpenByStatus() throws Exception {
        MyFragment me = me("y3-user");
        View[] rows = {me.order1Layout, me.order2Layout, me.order3Layout, me.order4Layout};
        for (int i = 0; i < 4; i++) {
            // Rows are in status order: the i-th row opens OrderActivity with "type" i, so the
            // first gives 0 and the fourth gives 3.
            rows[i].performClick();
            Intent orders = shadowOf(main).getNextStartedActivity();
            assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
            assertEquals(i, orders.getIntExtra("type", -1));
        }
    }

    @Test
    public void regionChangesFromMe() throws Exception {
        MyFragment me = me("y4-user");
        int before = app().region.id;
        me.regionLayout.performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        RegionActivity regions = Robolectric.buildActivity(RegionActivity.class, pick.intent).setup().get();
        waitFor(() -> regions.nearbyAdapter != null && regions.nearbyAdapter.items.size() > 1);
        // The first nearby store is picked unless it is the current one, in which case the second
        // is; the wait above needs more than one item, so row 1 always exists.
        int row = regions.nearbyAdapter.items.get(0).id == before ? 1 : 0;
        String name = regions.nearbyAdapter.items.get(row).name;
        regions.nearbyList.performItemClick(null, row, row);
        // The picker's result intent is handed back to the main activity by hand, as the system
        // would do when RegionActivity finishes.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
        waitFor(() -> app().region.id != before);
        assertEquals(name, app().region.name);
        waitFor(() -> name.equals(me.regionNameText.getText().toString()));
        int chosen = app().region.id;
        // The server's list of regions this user has used must end up with the chosen one first,
        // which shows the choice was also recorded remotely.
        waitFor(() -> post("/region_used_datas", "uid", app().user.id).optJSONArray("datas").optJSONObject(0).optInt("id") == chosen);
    }

    @Test
    public void logoutAsksThenForgetsTheUser() throws Exception {
        MyFragment me = me("y5-user");
        me.logoutLayout.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(me.getString(R.string.my_logout_cont), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app().user);
        assertNull(app().wechatUser);
        // Both stored login files are emptied, not just the in-memory users, so a later start also
        // comes up logged out.
        assertEquals(0, AppUtils.readJsonFromFile(app(), "user_login.json").length());
        assertEquals(0, AppUtils.readJsonFromFile(app(), "auth_login.json").length());
        assertEquals(me.getString(R.string.app_nologin), me.userNameText.getText().toString());
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        MyFragment me = me("y6-user");
        int uid = app().user.id;
        // A nonzero id keeps the checks below from passing on an id that was never set.
        assertNotEquals(0, uid);
        assertEquals(".AddressActivity " + uid, opened(me.addressLayout));
        assertEquals(".CookeryMysActivity " + uid, opened(me.cookeryLayout));
        assertEquals(".CouponActivity " + uid, opened(me.couponLayout));
        assertEquals(".DistribActivity " + uid, opened(me.distribLayout));
        assertEquals(".LuckyActivity " + uid, opened(me.luckyLayout));
        assertEquals(".SuggestActivity " + uid, opened(me.suggestLayout));
        assertEquals(".LandlordActivity " + uid, opened(me.landlordLayout));
        // Cooperation opens a web page rather than its own screen, so its intent is checked by its
        // "url" and "title" extras instead of through opened().
        me.cooperationLayout.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(AppUtils.siteUrl(""), page.getStringExtra("url"));
        assertEquals(me.getString(R.string.menu_cooperation), page.getStringExtra("title"));
        me.aboutLayout.performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(128, about.getIntExtra("id", 0));
    }
}
