/*
 * Helpers shared by the home-tab tests. home() opens MainActivity, keeps it in main and waits for
 * the first page's data, and next() reads the intents that activity started. tapCard clicks a
 * child of a freshly bound card, deliverFix feeds a location to the map SDK client's listeners,
 * and text reads a string resource.
 */
package net.renvodor.masses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;

import java.lang.reflect.Field;
import java.util.List;


import app.ui.HomeFragment;
import app.ui.adapter.ItemActionAdapter;

/** Reaches the home tab as a user does after the splash screen, and the screens it opens. */
public abstract class HomeTestBase extends ShopTestBase {
    /**
     * Set by home() or by a test that builds MainActivity itself; next() reads it, so it must be
     * set before the first next().
     */
    MainActivity main;

    /** Starts MainActivity after what SplashActivity sets (the display metrics), and waits for the home page. */
    HomeFragment home() {
        main = open(MainActivity.class, new Intent());
        HomeFragment home = (HomeFragment) main.pages[0];
        // Both the left column and the strip adapter are filled asynchronously; tests read them
        // right after home() returns.
        waitFor(() -> home.fallAdapterLeft.items.size() > 0 && home.categoryAdapter != null);
        return home;
    }

    Intent next() {
        // Each call removes one started intent from the queue and returns null once none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a view of a card of a list, as its adapter binds it. */
    static void tapCard(ItemActionAdapter adapter, int position, int viewId) {
        // With no convertView, getView inflates and binds a new card for that position, so the
        // click goes through the listeners the adapter sets, with no list on screen needed.
        adapter.getView(position, null, null).findViewById(viewId).performClick();
    }

    /** Delivers a fix to the listeners of the map SDK's location client, as the SDK does. */
    @SuppressWarnings("unchecked")
    static void deliverFix(Object client, double lat, double lng) throws Exception {
        // The listener list is reached by reflection, through the client's field b and then that
        // object's list field d; if either name differs, getDeclaredField throws
        // NoSuchFieldException.
        Field inner = client.getClass().getDeclaredField("b");
        inner.setAccessible(true);
        Object impl = inner.get(client);
        Field listeners = impl.getClass().getDeclaredField("d");
        listeners.setAccessible(true);
        // Listeners are registered only after the client starts, so this waits until the list is
        // non-empty; a fix delivered earlier would reach nobody.
        waitFor(() -> {
            try {
                return !((List<?>) listeners.get(impl)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // The fix carries only provider, latitude and longitude.
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // toArray copies the list first, so a listener that adds or removes listeners during
        // onLocationChanged does not break the loop.
        for (Object l : ((List<Object>) listeners.get(impl)).toArray()) {
            ((AMapLocationListener) l).onLocationChanged(fix);
        }
    }

    String text(int res) {
        return app().getString(res);
    }
}
