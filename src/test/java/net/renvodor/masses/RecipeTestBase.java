/*
 * Drives the app to its recipe tab the way a user gets there. openMain writes the agreement and
 * permission files so the splash screen asks nothing, waits for the MainActivity intent the splash
 * starts and builds that activity from it. openRecipes then clicks the cookery menu and waits for
 * page 3 and its loading flag, and card binds one recipe card so a test can inspect it.
 */
package net.renvodor.masses;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;

import app.net.http.AppUtils;
import app.ui.CookeryFragment;

/** Reaches the recipe screens as a user does: splash, main screen, recipes tab. */
public abstract class RecipeTestBase extends ShopTestBase {

    /** A returning user (agreement and permissions given): the splash opens MainActivity itself. */
    MainActivity openMain() {
        AppUtils.writeObjectToFile(app(), "{\"agreemented\":1}", "agreement.json", false);
        AppUtils.writeObjectToFile(app(), "{\"done\":1}", "permission.json", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        // The splash starts MainActivity on its own schedule, so the intent is polled for; peek
        // leaves it queued for the get on the next line.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    CookeryFragment openRecipes(MainActivity main) {
        main.findViewById(R.id.txv_menu_cookery).performClick();
        // Page 3 is filled only once the click has been handled, and its rootView only once its
        // view exists; casting earlier would fail.
        waitFor(() -> main.pages[3] != null && main.pages[3].rootView != null);
        CookeryFragment f = (CookeryFragment) main.pages[3];
        waitFor(() -> !f.loading);
        return f;
    }

    /** A card of a recipe column as its adapter binds it. */
    static View card(ListView column, int position) {
        // A null convertView makes the adapter inflate a fresh card on every call.
        return column.getAdapter().getView(position, null, column);
    }
}
