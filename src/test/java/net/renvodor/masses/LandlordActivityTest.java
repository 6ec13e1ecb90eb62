/*
 * Tests LandlordActivity, the screen for applying as a landlord and for viewing an approved
 * landlord's area, rate and income. open signs a user in and starts the screen with that id as
 * "uid"; webview takes the next started intent and builds the WebviewActivity it targets. Server
 * state is set up with post and server.approveLandowner before opening, so the screen's first load
 * sees it.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** My landlord application, opened from the Me screen with the user's id. */
public class LandlordActivityTest extends ShopTestBase {
    /**
     * signIn returns the user whose id is passed; setup takes the activity through create, start
     * and resume.
     */
    LandlordActivity open(String unionid) {
        Intent intent = new Intent(app(), LandlordActivity.class).putExtra("uid", signIn(unionid).id);
        return Robolectric.buildActivity(LandlordActivity.class, intent).setup().get();
    }

    WebviewActivity webview(LandlordActivity a) {
        // The next intent must target WebviewActivity, and the activity is built from that same
        // intent, so its extras decide the page.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
    }

    @Test
    public void approvedApplicationShowsAreaAndRate() {
        // The region is read after signIn, which sets app().region.
        int uid = signIn("ll1").id, region = app().region.id;
        // The application has to exist before the server can approve it.
        post("/landowner_request_add", "region_id", region, "uid", uid, "name", "李四", "phone", "13900001111", "area_name", "福华");
        // The last argument, 10, is the rate that shows as "10%".
        server.approveLandowner(uid, region, 11, 10);
        LandlordActivity a = open("ll1");
        // The screen shows the submitted area name with a suffix added.
        waitFor(() -> "福华片区".contentEquals(a.areaNameText.getText()));
        assertEquals("10%", a.ratenumText.getText().toString());
        // An approved landlord sees the income section and no application form.
        assertEquals(View.VISIBLE, a.incomeLayout.getVisibility());
        assertEquals(View.GONE, a.requestLayout.getVisibility());
    }

    @Test
    public void applyChecksTheFormThenShowsItPending() {
        LandlordActivity a = open("ll2");
        assertEquals(View.VISIBLE, a.requestLayout.getVisibility());
        // The form is checked in a fixed order: phone, then name, then area. Each click stops at
        // the first failing field and shows its toast. A 7-digit phone is refused, an 11-digit one
        // passes.
        a.phoneInput.setText("1390000");
        a.requestButton.performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        a.phoneInput.setText("13900002222");
        a.requestButton.performClick();
        assertEquals("请填写您的姓名", ShadowToast.getTextOfLatestToast());
        a.nameInput.setText("王五");
        a.requestButton.performClick();
        assertEquals("请填写小区名称", ShadowToast.getTextOfLatestToast());
        a.areaInput.setText("香蜜湖");
        a.requestButton.performClick();
        // requestData is set once the server has accepted the application.
        waitFor(() -> a.requestData != null);
        assertEquals("申请已提交，请等待审核", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.stateText.getVisibility());
        // Reads the stored application back from the server to prove the phone was sent.
        assertEquals("13900002222", post("/landowner_request_data", "region_id", app().region.id, "uid", app().user.id)
                .optJSONObject("data").optString("phone"));
    }

    @Test
    public void qrCodeShowsTheImage() {
        LandlordActivity a = open("ll3");
        a.qrcodeLayout.performClick();
        waitFor(() -> a.qrcodeDialog != null);
        assertTrue(a.qrcodeDialog.isShowing());
        // The QR image url is built from the region id and the user id.
        assertTrue(a.qrcodeDialog.image.url.endsWith("/wxacode/r" + app().region.id + "_u" + app().user.id + ".png"));
    }

    @Test
    public void guestIsSentToLogin() {
        signIn("ll1b");
        // The user is cleared after signIn, and the screen is built with no uid extra, so it sends
        // the guest to LoginActivity.
        app().user = null;
        LandlordActivity a = Robolectric.buildActivity(LandlordActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incomeOpensTheOrdersPageWithAToken() {
        LandlordActivity a = open("ll4");
        a.incomeLayout.performClick();
        // The income page needs a token from the server first, so the WebviewActivity starts only
        // after that answer.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        WebviewActivity w = webview(a);
        assertEquals("房东收益", w.titleView.getText().toString());
        // The url carries from=0, a token beginning with lt, and a numeric code.
        assertTrue(shadowOf(w.webView).getLastLoadedUrl().matches(".*/wechat/landowner_orders\\?from=0&token=lt\\w+&code=\\d+"));
    }

    @Test
    public void rulesOpenInWebview() {
        LandlordActivity a = open("ll5");
        a.rulerLayout.performClick();
        assertTrue(shadowOf(webview(a).webView).getLastLoadedUrl().endsWith("/landowner_ruler"));
    }
}
