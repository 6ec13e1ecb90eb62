/*
 * Tests the store picker, opened by clicking the home tab's store bar and built from the intent
 * that click starts. Every test calls open first, which waits until the nearby list has an adapter
 * and the loading view is gone. The tests then read the picker's adapters and views directly. They
 * feed it a location fix, switch the GPS provider off through the LocationManager shadow, or click
 * a row and inspect the activity's result.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import app.data.Store;

/** The store picker, opened from the home tab's store bar. */
public class RegionActivityTest extends HomeTestBase {
    /**
     * Set by open and read by each test after it.
     */
    RegionActivity region;

    RegionActivity open() {
        home().regionLayout.performClick();
        region = Robolectric.buildActivity(RegionActivity.class, next()).setup().get();
        // Both conditions are needed: the adapter can exist before the store list has arrived, and
        // the loading view is hidden only once it has.
        waitFor(() -> region.nearbyAdapter != null && region.loadingContainer.getVisibility() == View.GONE);
        return region;
    }

    @Test
    public void recentStoresNearbyStoresAndSearch() {
        signIn("region-r1");
        // A one-element array, because the callback lambda cannot assign a local variable.
        final boolean[] done = {false};
        // Records store 3 as used, so the picker has one recent visit to list; the test waits for
        // that answer before opening.
        app().recordRegionUsed(null, 3, 0, (i, a, o) -> done[0] = true);
        waitFor(() -> done[0]);
        open();
        assertEquals(View.VISIBLE, region.visitsList.getVisibility());
        Store visited = region.visitsAdapter.items.get(0);
        assertEquals(3, visited.id);
        // Only the first two characters of the region_visit string are compared, so the rest of
        // the label may vary per store.
        assertTrue(visited.label.startsWith(text(R.string.region_visit).substring(0, 2)));

        assertEquals(3, region.nearbyAdapter.items.size());
        Store current = region.nearbyAdapter.items.get(0);
        // With no position known yet, the first nearby store is the featured one and its label
        // carries the no-distance text.
        assertTrue(current.featured);
        assertTrue(current.label.contains(text(R.string.region_dist_none)));

        region.searchEdit.setText("罗湖");
        // Typing filters the list through a new answer, so the test waits until a single store is
        // left.
        waitFor(() -> region.nearbyAdapter.items.size() == 1);
        assertEquals("罗湖东门店", region.nearbyAdapter.items.get(0).name);
    }

    @Test
    public void guestSeesNoRecentStores() {
        // No signIn here, so with no user the recent list and its title both stay hidden.
        open();
        assertEquals(View.GONE, region.visitsList.getVisibility());
        assertEquals(View.GONE, region.visitsTitleText.getVisibility());
    }

    @Test
    public void locateMeFillsAddressAndDistances() throws Exception {
        open();
        // After a fix at these coordinates, the address must come to show 福田区 and store 1 must
        // lead the list; both are waited on together.
        deliverFix(region.locationClient, 22.5431, 114.0579);
        waitFor(() -> region.addressText.getText().toString().contains("福田区")
                && region.nearbyAdapter.items.get(0).id == 1);
        // Once a position is known, labels carry a distance in the sys_mi unit instead of the
        // no-distance text.
        assertTrue(region.nearbyAdapter.items.get(0).label.contains(text(R.string.sys_mi)));
    }

    @Test
    public void locateWithGpsOffOpensItsSettings() {
        open();
        shadowOf((LocationManager) region.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        region.locateText.performClick();
        StringBuilder started = new StringBuilder();
        // Every started intent is drained, because the click can start more than one; their
        // actions go into the assert message.
        for (Intent i; (i = shadowOf(region).getNextStartedActivity()) != null; ) {
            started.append(i.getAction()).append(' ');
        }
        assertTrue(started.toString(), started.toString().contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void comingBackFromGpsSettingsLocatesAgain() {
        open();
        shadowOf((LocationManager) region.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        region.locateText.performClick();
        // Intents started for a result are skipped until the location settings one, the only one
        // whose result this test delivers.
        Intent settings;
        do { // (the permission request is started for a result too)
            settings = shadowOf(region).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction()));
        // Cleared so that only the lines written while handling this result are searched.
        ShadowLog.clear();
        shadowOf(region).receiveResult(settings, Activity.RESULT_CANCELED, null); // the settings screen sets no result
        // The provider is still off when the result arrives, so the logged location check reads
        // false.
        assertTrue(ShadowLog.getLogsForTag("RegionActivity").stream().anyMatch(l -> "location set=false".equals(l.msg)));
    }

    @Test
    public void choosingAStoreReturnsIt() {
        open();
        // Position 2 of the nearby list is clicked; the activity must finish with RESULT_OK and
        // that row's Store under region_data.
        region.nearbyList.performItemClick(null, 2, 0);
        ShadowActivity shadow = shadowOf(region);
        assertTrue(region.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Store chosen = (Store) shadow.getResultIntent().getSerializableExtra("region_data");
        assertEquals(region.nearbyAdapter.items.get(2).id, chosen.id);
    }

    @Test
    public void cooperationPageOpens() {
        open();
        region.cooperationButton.performClick();
        Intent intent = shadowOf(region).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(text(R.string.menu_cooperation), intent.getStringExtra("title"));
        // Only the presence of some url is checked, not which one.
        assertTrue(intent.getStringExtra("url").length() > 0);
    }
}
