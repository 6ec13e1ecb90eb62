/*
 * Walks the app from its launcher intent as a first-time user would. It accepts the agreement,
 * allows every permission, then builds MainActivity from the intent the splash started, since
 * Robolectric never starts it by itself. Once the first page is visible and its pictures have had
 * a second to load, it reads the window. The texts come from a depth-first walk of the visible
 * views. The update dialog's message is printed only if one is still showing. Native graphics mode
 * is needed so that drawing the decor view into a bitmap yields real pixels for the PNG.
 */
package net.renvodor.masses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README: mvn -B test -Dtest=Start): the stand-in server, then the app from its
 * launcher as a user meets it, until the main screen shows; prints its texts, writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ShopTestBase {
    @Test
    public void start() throws Exception {
        // A MAIN intent in the LAUNCHER category, the one the home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        SplashActivity splash = c.get();
        c.windowFocusChanged(true);
        // The dialogs are waited for rather than asserted, because they may appear only after
        // focus arrives.
        waitFor(() -> splash.agreementDialog != null && splash.agreementDialog.isShowing());
        splash.agreementDialog.okView.performClick();
        waitFor(() -> splash.permissionDialog != null && splash.permissionDialog.isShowing());
        splash.permissionDialog.okButton.performClick();
        // The system's permission dialog: the user allows all.
        shadowOf(app()).grantPermissions(SplashActivityTest.PERMS);
        splash.onRequestPermissionsResult(123, SplashActivityTest.PERMS, new int[] {0, 0, 0});
        // entered() skips the permission request and returns the intent for MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, SplashActivityTest.entered(splash)).setup().get();
        waitFor(() -> main.currentPage == 0 && main.pages[0].isVisible());
        waitMillis(1000); // the pictures arrive
        View root = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen texts:" + texts);
        // getLatestDialog returns the last dialog created, which may already be closed, hence the
        // isShowing check before reading its message.
        android.app.Dialog offer = ShadowDialog.getLatestDialog(); // the update offer, over the screen
        if (offer != null && offer.isShowing()) System.out.println("Dialog: " + shadowOf((android.app.AlertDialog) offer).getMessage());
        // The bitmap takes the decor view's laid-out size. For PNG the quality of 100 is ignored,
        // since PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    /**
     * Appends each non-empty TextView text on its own indented line, in tree order. A view that
     * isn't shown, or has no visible rect on screen, is skipped together with all its children, so
     * hidden pages and off-screen rows add nothing.
     */
    static void collect(View v, StringBuilder texts) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) v).getText());
        }
        // The instanceof test sits in the loop condition, so a leaf view loops zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
