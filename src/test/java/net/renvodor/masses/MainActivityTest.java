/*
 * Tests MainActivity's shell: tab switching, the cart badge, the update offer and its download,
 * the location fix, cart-count retries and the back key. main() opens the activity and waits until
 * a region is set and the home page is visible, so later steps start from a loaded home tab. Tests
 * idle the main looper or poll with waitFor before asserting, so that posted work has run.
 * takeUpdateOffer holds the steps shared by the update tests; each then passes the grant to
 * onRequestPermissionsResult with request code 123.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.data.Goods;
import app.data.GoodsSummary;
import app.net.http.UpdateDownloadTask;

/** The main shell: tabs, cart badge, update offer, location, exit. */
public class MainActivityTest extends ShopTestBase {
    /**
     * Both the region and the visible home page are awaited, since the tab checks depend on them.
     */
    MainActivity main() {
        MainActivity main = open(MainActivity.class, new Intent());
        waitFor(() -> app().region != null && main.pages[0].isVisible());
        return main;
    }

    @Test
    public void tabsSwitchWithTheCodesChecks() {
        MainActivity main = main();
        main.menuItems[2].performClick(); // a guest's cart asks for a login
        // The cart tab starts LoginActivity for a result, so the answer can return to the shell.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        app.data.Store region = app().region;
        app().region = null; // no region yet: the other tabs stay shut
        main.menuItems[1].performClick();
        app().region = region;
        assertEquals(0, main.currentPage);
        // Without a region, the click does not change the page and page 1 is never created.
        assertNull(main.pages[1]);
        signIn("m1-user");
        // Visits every tab and ends on 0, so the last check sees page 4 hidden once home is shown
        // again.
        for (int i : new int[] {1, 2, 3, 4, 0}) {
            main.menuItems[i].performClick();
            // Idling runs the posted fragment transaction before isVisible is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, main.currentPage);
            assertTrue(main.pages[i].isVisible());
            assertTrue(main.menuItems[i].isSelected());
        }
        assertFalse(main.pages[4].isVisible());
    }

    @Test
    public void storePickedBeforeAnyRegionBecomesTheRegion() {
        MainActivity main = main();
        app.ui.HomeFragment home = (app.ui.HomeFragment) main.pages[0];
        waitFor(() -> home.fallAdapterLeft != null && home.categoryAdapter != null); // the home page is in
        app.data.Store picked = app().region;
        app().region = null; // no region yet, as on a first launch
        // The picked store, the same Store that was current, is handed back with request code 1030
        // while no region is set.
        main.onActivityResult(1030, android.app.Activity.RESULT_OK, new Intent().putExtra("region_data", picked));
        waitFor(() -> app().region != null);
        assertEquals(picked.id, app().region.id);
    }

    @Test
    public void cartBadgeShowsTheServersCount() throws Exception {
        signIn("m2-user");
        afterSplash();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With an empty cart the badge is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, c.get().cartBadge.getVisibility());
        int[] done = {0};
        for (int grade : new int[] {1001, 1002}) {
            // Two goods with grade ids 1001 and 1002 and goods ids 101 and 102. The callback adds
            // 1 for result 0 and 100 for any other, so a total of exactly 2 shows both adds
            // succeeded; one failure would give 101.
            Goods goods = new Goods(app().goodsUnits, new GoodsSummary(new JSONObject("{id:" + (grade - 900) + "}")),
                    new JSONObject("{id:" + grade + ",salemax:10}"), grade - 900, 0, 0, 0);
            app().addToCart(goods, 1, (r, a, o) -> done[0] += r == 0 ? 1 : 100);
        }
        waitFor(() -> done[0] >= 2);
        assertEquals(2, done[0]);
        // Pausing and resuming makes the shell read the cart count again, which shows the badge.
        c.pause().resume(); // back on the main screen
        waitFor(() -> c.get().cartBadge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void updateIsOfferedAndDownloaded() throws Exception {
        // A mounted external storage gives the download a place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card
        MainActivity main = main();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The offered version 1.1.0 comes from the test server's update answer.
        assertTrue(shadowOf(offer).getMessage().toString().contains("1.1.0"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(main.apkDownloader); // storage is asked for first; the grant starts the download
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WAKE_LOCK"};
        shadowOf(app()).grantPermissions(storage);
        // Grant results of 0 are PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(123, storage, new int[] {0, 0});
        waitFor(() -> main.apkDownloader != null);
        Intent[] install = {null};
        // The array lets the lambda keep the intent it polled; it waits for an intent that carries
        // data, the install view.
        waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null && install[0].getData() != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The apk is handed to the installer through the app's FileProvider authority.
        assertEquals("net.renvodor.masses.fileProvider", install[0].getData().getAuthority());
        assertEquals("100%", main.apkDownloader.progressText.getText().toString());
        assertFalse(main.apkDownloader.isShowing());
        File apk = new File(Environment.getExternalStorageDirectory(), "__temp.apk");
        // An apk is a zip file, so its first byte is 'P'.
        assertEquals('P', Files.readAllBytes(apk.toPath())[0]);
    }

    /** Takes the update offer and grants storage; the returned grant, handed to the screen, starts the download. */
    String[] takeUpdateOffer(MainActivity main) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // storage is asked for
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WAKE_LOCK"};
        shadowOf(app()).grantPermissions(storage);
        return storage;
    }

    @Test
    public void closingTheUpdateWindowStopsTheDownload() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = main();
        main.onRequestPermissionsResult(123, takeUpdateOffer(main), new int[] {0, 0});
        main.apkDownloader.dismiss(); // what the popup's window does on the back key
        // The task is kept before the wait, since its status is polled after the window is
        // dismissed.
        UpdateDownloadTask task = main.apkDownloader.task;
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        // A cancelled download also releases its wake lock.
        assertFalse(task.wakeLock.isHeld());
    }

    @Test
    public void failedUpdateDownloadInstallsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = main();
        String[] storage = takeUpdateOffer(main);
        // With the server down, the download task finishes without a file.
        withServerDown(() -> {
            main.onRequestPermissionsResult(123, storage, new int[] {0, 0});
            waitFor(() -> main.apkDownloader.task.getStatus() == AsyncTask.Status.FINISHED);
        });
        assertFalse(main.apkDownloader.isShowing());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.server_update_fail)));
        // Takes every started intent; none of them may carry data, so no install was started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(i.getData());
        }
    }

    @Test
    public void locationGoesToThePageAndTheApp() throws Exception {
        MainActivity main = main();
        // The location is cleared so the check below can only pass through the delivered fix.
        app().location = null;
        HomeTestBase.deliverFix(main.locationClient, 22.54, 113.95); // the fix MainActivity asked for
        // The latitude is compared with a tolerance of 1e-9.
        assertEquals(22.54, app().location.latitude, 1e-9);
    }

    @Test
    public void cartBadgeRetriesThenGivesUp() throws Exception {
        signIn("m2-down");
        MainActivity main = main();
        app.ui.HomeFragment home = (app.ui.HomeFragment) main.pages[0];
        waitFor(() -> home.fallAdapterLeft != null && home.categoryAdapter != null); // the home page is in
        withServerFailing(() -> {
            ShadowToast.reset();
            // loadCartCount starts at try 0 while every request fails.
            main.loadCartCount(0);
            waitFor(() -> main.getString(R.string.api_param_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(4, ShadowToast.shownToastCount()); // three tries again, then the error
            assertTrue(ShadowToast.showedToast(main.getString(R.string.server_try_again)));
        });
    }

    @Test
    public void doubleBackExits() {
        MainActivity main = main();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back press does not exit and shows the exit toast; a second press right after
        // exits.
        assertFalse(SplashActivityTest.exits(() -> main.onKeyUp(KeyEvent.KEYCODE_BACK, back)));
        assertEquals(main.getString(R.string.app_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(SplashActivityTest.exits(() -> main.onKeyUp(KeyEvent.KEYCODE_BACK, back)));
    }
}
