package net.renvodor.masses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;

import app.ui.HomeFragment;
import app.ui.adapter.ItemActionAdapter;

/** Reaches the home tab as a user does after the splash screen, and the screens it opens. */
public abstract class HomeTestBase extends ShopTestBase {
    MainActivity main;

    /** Starts MainActivity after what SplashActivity sets (the display metrics), and waits for the home page. */
    HomeFragment home() {
        app().displayMetrics = app().getResources().getDisplayMetrics();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.pages[0];
        waitFor(() -> home.fallAdapterLeft.items.size() > 0 && home.categoryAdapter != null);
        return home;
    }

    Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a view of a card of a list, as its adapter binds it. */
    static void tapCard(ItemActionAdapter adapter, int position, int viewId) {
        adapter.getView(position, null, null).findViewById(viewId).performClick();
    }

    String text(int res) {
        return app().getString(res);
    }
}
