/*
 * Tests WeChat login on LoginActivity without the real WeChat app. weChatInstalled registers a
 * package the WeChat SDK treats as installed, and weChatAnswers builds the intent WeChat sends
 * back to WXEntryActivity, carrying a SendAuth.Resp. Each test opens the screen and clicks the
 * WeChat entry before WXEntryActivity is built with the answer, so the screen is waiting when the
 * answer comes. Success saves the login files and closes the screen; a refusal or empty answers
 * leave no user.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.net.http.AppUtils;
import net.renvodor.masses.wxapi.WXEntryActivity;

/** Logging in with WeChat and the login screen's pages. */
public class LoginActivityTest extends ShopTestBase {
    LoginActivity login() {
        return open(LoginActivity.class, new Intent());
    }

    /** WeChat's part: installed (as the SDK checks it), then its auth answer to WXEntryActivity. */
    void weChatInstalled() throws Exception {
        // Reads the SDK's WX_APP_SIGNATURE constant by reflection and installs a com.tencent.mm
        // package signed with it, so the SDK's check for the app and its signature passes in
        // Robolectric's package manager.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] {new Signature((String) sig.get(null))};
        shadowOf(app().getPackageManager()).installPackage(wx);
    }

    Intent weChatAnswers(String code, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        resp.state = "wechat_login_masses";
        Bundle extras = new Bundle();
        // toBundle writes the answer's fields into the extras in the SDK's own keys.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        // These extras are what the SDK's receiving side reads. The checksum is computed with the
        // SDK's own function over the content, the SDK version and the sending package, so
        // WXEntryActivity accepts the intent as coming from WeChat.
        return new Intent(app(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
    }

    @Test
    public void weChatLoginSignsInAndCloses() throws Exception {
        weChatInstalled();
        LoginActivity login = login();
        login.wechatLayout.performClick();
        // Building WXEntryActivity delivers the answer. A success ends with the login screen
        // finishing.
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswers("code-l1", 0)).setup();
        waitFor(login::isFinishing);
        assertTrue(app().user.id > 0);
        // The WeChat identity is saved in auth_login.json and the user id in user_login.json,
        // which later starts read back.
        assertEquals(app().wechatUser.openId, AppUtils.readJsonFromFile(app(), "auth_login.json").optString("openid"));
        assertEquals(app().user.id, AppUtils.readJsonFromFile(app(), "user_login.json").optInt("uid"));
        assertTrue(app().region.id > 0);
    }

    @Test
    public void emptyAnswersFromWeChatAreRetriedAndSignNobodyIn() throws Exception {
        weChatInstalled();
        app().user = null;
        LoginActivity login = login();
        login.wechatLayout.performClick();
        withEmptyAnswers(() -> {
            Robolectric.buildActivity(WXEntryActivity.class, weChatAnswers("code-l1e", 0)).setup();
            // With every answer empty, the test waits until four requests to
            // /sns/oauth2/access_token have been counted; after those retries no user is signed
            // in.
            waitForCalls(4, "/sns/oauth2/access_token");
        });
        assertEquals(null, app().user);
    }

    @Test
    public void refusedInWeChatTheScreenSaysSoAndStays() throws Exception {
        weChatInstalled();
        LoginActivity login = login();
        login.wechatLayout.performClick();
        // A refusal carries no code and ERR_AUTH_DENIED; the screen shows the refusal toast and
        // stays open.
        Robolectric.buildActivity(WXEntryActivity.class, weChatAnswers(null, BaseResp.ErrCode.ERR_AUTH_DENIED)).setup();
        waitFor(() -> login.getString(R.string.wauth_fail_deny).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(app().user);
    }

    @Test
    public void withoutWeChatTheScreenSaysSo() {
        // weChatInstalled is not called here, so the package manager has no WeChat and the click
        // shows the not-installed toast.
        LoginActivity login = login();
        login.wechatText.performClick();
        assertEquals(login.getString(R.string.wpay_not_install), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void termsAndPrivacyOpenAsWebPages() {
        LoginActivity login = login();
        login.serviceText.performClick();
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        // Each text opens WebviewActivity with its site url under "url" and, for the terms, the
        // protocol title.
        assertEquals(AppUtils.siteUrl("/service_protocol"), page.getStringExtra("url"));
        assertEquals(login.getString(R.string.about_protocol), page.getStringExtra("title"));
        login.privacyText.performClick();
        assertEquals(AppUtils.siteUrl("/service_privacy"), shadowOf(login).getNextStartedActivity().getStringExtra("url"));
        // The back button finishes the screen.
        login.backButton.performClick();
        assertTrue(login.isFinishing());
    }
}
