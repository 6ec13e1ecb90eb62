/*
 * Opens the web page and about screens through ShopTestBase and checks what they show and start.
 * The web page test checks the title, the loaded URL, that a link stays in the same view, and the
 * back area. The about tests cover an offered update and its install intent, the up-to-date toast,
 * and the error toast when the server cannot be reached.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.net.http.AppUtils;

/** A web page under its title; the about screen's update check. */
public class AboutActivityTest extends ShopTestBase {
    @Test
    public void webPageShowsItsUrlUnderItsTitle() {
        String url = AppUtils.siteUrl("/service_privacy");
        WebviewActivity page = open(WebviewActivity.class, new Intent().putExtra("url", url).putExtra("title", "隐私政策"));
        assertEquals("隐私政策", page.titleView.getText().toString());
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        String link = AppUtils.siteUrl("/service_protocol"); // a link on the page opens in the same view
        // The client reports the link as handled (true), and the view itself loads it, as the next
        // line checks.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, link));
        assertEquals(link, shadowOf(page.webView).getLastLoadedUrl());
        page.naviBackView.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aboutOffersTheNewVersionAndStartsIt() {
        // The permissions and mounted storage are set before the screen opens, since the download
        // started from the offer needs them.
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WAKE_LOCK");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AboutActivity about = open(AboutActivity.class, new Intent().putExtra("id", 128));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("1.1.0"));
        // The offer is built from the version the server reports, and downloadUrl points at that
        // version's apk.
        assertTrue(about.downloadUrl.endsWith("/apk/masses-1.1.0.apk"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = {null};
        // The assignment inside the condition takes the next started intent on each poll. Intents
        // without data are passed over until one with data comes.
        waitFor(() -> (install[0] = shadowOf(about).getNextStartedActivity()) != null && install[0].getData() != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
    }

    @Test
    public void aboutSaysWhenTheAppIsLatest() {
        // versionCode is set to 2 before the screen opens, so its check uses that value and finds
        // nothing newer.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        AboutActivity about = open(AboutActivity.class, new Intent().putExtra("id", 128));
        waitFor(() -> !about.checkingUpdate);
        // Tapping the update row after the check has finished shows the no-update toast.
        about.updateLayout.performClick();
        waitFor(() -> about.getString(R.string.about_update_no).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutSaysWhenTheVersionCannotBeRead() {
        // With the server unreachable, the check ends with the error toast.
        withServerDown(() -> {
            AboutActivity about = open(AboutActivity.class, new Intent().putExtra("id", 128));
            waitFor(() -> !about.checkingUpdate); // after three tries
            assertEquals(about.getString(R.string.about_update_getinfo_error), ShadowToast.getTextOfLatestToast());
        });
    }
}
