/*
 * Drives SplashActivity under Robolectric through a first launch and a later one. A first launch
 * shows the agreement dialog, with its decline-and-confirm loop and two web pages, then the
 * permission dialog, then the runtime permission result, and ends in MainActivity. Each test
 * builds a fresh activity with launch(). The choices a user makes persist as agreement.json and
 * permission.json, read back through AppUtils. A later launch is set up by writing those files
 * before launching. Every wait for MainActivity goes through entered(), because the permission
 * request is also a started intent.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.net.http.AppUtils;

/** The first launch: agreement, its pages, permissions, then the shop. */
public class SplashActivityTest extends ShopTestBase {
    /**
     * The three permissions the splash asks for, in the order the request is asserted to carry.
     * The grant and result arrays below follow this same order, and Start reuses them.
     */
    static final String[] PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * setup() takes the activity through create, start, resume and visible. Window focus is
     * delivered afterwards, as on a real screen. On a first launch the agreement dialog is already
     * showing when this returns.
     */
    SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
    }

    /** Runs the action and tells whether it called System.exit (which is kept from ending the JVM). */
    static boolean exits(Runnable action) {
        // A private type, so that the catch below takes only the throw from the exit check and no
        // other SecurityException.
        class Exit extends SecurityException {}
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is allowed, so the action runs as it would without a
            // manager.
            @Override public void checkPermission(Permission perm) {}
            // Throwing here stops System.exit before the JVM halts; the status is ignored.
            @Override public void checkExit(int status) { throw new Exit(); }
        });
        try {
            action.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            // Cleared in finally, so later tests run without the manager whether the action
            // exited, returned or threw something else.
            System.setSecurityManager(null);
        }
    }

    /**
     * Polls the activities the splash started until one names a component, and returns that
     * intent. getNextStartedActivity removes each intent it returns, so the componentless
     * permission request is dropped on the way. A later call then sees only intents started after
     * this one.
     */
    static Intent entered(SplashActivity splash) {
        // A one-slot array, so the lambda can store the intent it polled.
        Intent[] next = {null};
        // (the permission request is a started intent too, with no component)
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    @Test
    public void acceptingIsRememberedAndAsksForPermissions() {
        SplashActivity splash = launch();
        assertTrue(splash.agreementDialog.isShowing());
        splash.agreementDialog.okView.performClick();
        // Accepting writes agreemented=1. optInt gives 0 for a file without that key, so a missed
        // write fails here.
        assertEquals(1, AppUtils.readJsonFromFile(app(), "agreement.json").optInt("agreemented"));
        assertFalse(splash.agreementDialog.isShowing());
        // The same click that closes the agreement opens the permission dialog.
        assertTrue(splash.permissionDialog.isShowing());
    }

    @Test
    public void refusingEndsTheApp() {
        SplashActivity splash = launch();
        // Declining shows the ask-again panel. Confirming there returns to the agreement text. A
        // second decline followed by the panel's cancel ends the app.
        splash.agreementDialog.cancelView.performClick();
        assertEquals(View.VISIBLE, splash.agreementDialog.askContentLayout.getVisibility());
        splash.agreementDialog.askOkView.performClick();
        assertEquals(View.VISIBLE, splash.agreementDialog.contentLayout.getVisibility());
        splash.agreementDialog.cancelView.performClick();
        // That final cancel calls System.exit, which exits() catches. The activity is also
        // finishing, and no agreement file was written.
        assertTrue(exits(() -> splash.agreementDialog.askCancelView.performClick()));
        assertTrue(splash.isFinishing());
        assertNull(AppUtils.readJsonFromFile(app(), "agreement.json"));
    }

    @Test
    public void termsAndPrivacyOpenAsWebPages() {
        SplashActivity splash = launch();
        splash.agreementDialog.serviceView.performClick();
        // This call consumes the terms intent, so the next call sees only the privacy page.
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppUtils.siteUrl("/service_protocol"), page.getStringExtra("url"));
        assertEquals(splash.getString(R.string.about_protocol), page.getStringExtra("title"));
        splash.agreementDialog.privacyView.performClick();
        page = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppUtils.siteUrl("/service_privacy"), page.getStringExtra("url"));
        assertEquals(splash.getString(R.string.about_privacy), page.getStringExtra("title"));
    }

    @Test
    public void grantedPermissionsAreRememberedAndEnterTheShop() {
        SplashActivity splash = launch();
        splash.agreementDialog.okView.performClick();
        splash.permissionDialog.okButton.performClick();
        // OK stores done=1 in permission.json and requests exactly PERMS.
        assertEquals(1, AppUtils.readJsonFromFile(app(), "permission.json").optInt("done"));
        assertArrayEquals(PERMS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(PERMS);
        // Robolectric never answers a permission request by itself. The test therefore grants in
        // the shadow application first, so the app's own checks agree, then delivers the result.
        // The request code is 123, and 0 is PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(123, PERMS, new int[] {0, 0, 0});
        assertEquals(MainActivity.class.getName(), entered(splash).getComponent().getClassName());
    }

    @Test
    public void aGrantAfterTheWaitEntersOnce() {
        SplashActivity splash = launch();
        splash.agreementDialog.okView.performClick();
        splash.permissionDialog.okButton.performClick();
        waitFor(() -> splash.locationClient != null); // the wait is over: the fallback timer has started entering
        shadowOf(app()).grantPermissions(PERMS);
        splash.onRequestPermissionsResult(123, PERMS, new int[] {0, 0, 0}); // the user was slow to grant
        assertEquals(MainActivity.class.getName(), entered(splash).getComponent().getClassName());
        // Gives any pending timer time to fire. No second intent may appear, so the timer and the
        // late grant together still enter only once.
        waitMillis(4000);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void tapOutsideThePermissionBoxCountsAsOk() {
        SplashActivity splash = launch();
        splash.agreementDialog.okView.performClick();
        View box = splash.permissionDialog.contentLayout;
        // An ACTION_UP at x=1, one pixel below the content box's bottom edge (top + height + 1).
        // It lands outside the box, so it counts as OK: the dialog closes and done=1 is stored.
        splash.permissionDialog.view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0,
                android.view.MotionEvent.ACTION_UP, 1, box.getTop() + box.getHeight() + 1, 0));
        assertFalse(splash.permissionDialog.isShowing());
        assertEquals(1, AppUtils.readJsonFromFile(app(), "permission.json").optInt("done"));
    }

    @Test
    public void deniedPermissionsStillEnterAfterTheWait() {
        SplashActivity splash = launch();
        splash.agreementDialog.okView.performClick();
        splash.permissionDialog.okButton.performClick();
        // The first permission, READ_EXTERNAL_STORAGE, is reported denied, and nothing is granted
        // in the shadow.
        splash.onRequestPermissionsResult(123, PERMS, new int[] {PackageManager.PERMISSION_DENIED, 0, 0});
        // A denial means no location client is made, yet the shop is still entered once the wait
        // is over.
        assertNull(splash.locationClient);
        assertEquals(MainActivity.class.getName(), entered(splash).getComponent().getClassName());
    }

    @Test
    public void laterLaunchLocatesOnceAndEnters() {
        // These three files stand for an earlier launch that accepted, finished the permission
        // step and has a stored login. Neither dialog is built, and locating starts at once.
        AppUtils.writeObjectToFile(app(), "{\"agreemented\":1}", "agreement.json", false);
        AppUtils.writeObjectToFile(app(), "{\"done\":1}", "permission.json", false);
        AppUtils.writeObjectToFile(app(), "{\"openid\":\"oid-7\",\"unionid\":\"uid-7\",\"nickname\":\"Amy\"}", "auth_login.json", false);
        SplashActivity splash = launch();
        assertNull(splash.agreementDialog);
        assertNull(splash.permissionDialog);
        assertNotNull(splash.locationClient);
        // The stored login's nickname is loaded into the application's wechatUser.
        assertEquals("Amy", app().wechatUser.nickname);
        assertNotNull(app().displayMetrics);
        assertEquals(MainActivity.class.getName(), entered(splash).getComponent().getClassName());
        // The splash finishes itself once it has started MainActivity.
        assertTrue(splash.isFinishing());
    }
}
