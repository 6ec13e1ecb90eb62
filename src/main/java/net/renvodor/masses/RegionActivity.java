/*
 * Lets the user pick a region, held as a Store, from two lists: recent visits and nearby results.
 * The pick goes back to the calling activity as a RESULT_OK intent. onCreate wires the views and
 * starts a quiet one-shot location fix; each fix reruns searchNearby and, on success, stores
 * currentLocation and reverse-geocodes an address line. onResume reloads visits from the server
 * through loadVisits, whose callback then runs searchNearby, hides loading and scrolls to the top.
 * The search box feeds keyword into searchNearby on every edit, and keyword, currentLocation and
 * the two adapters are shared across these callbacks.
 */
package net.renvodor.masses;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.wang.avi.AVLoadingIndicatorView;

import app.ui.RegionDistanceCallback;
import app.ui.adapter.StoreAdapter;
import app.data.ApiResponse;
import app.data.Store;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdListView;
import net.renvodor.masses.widget.BirdScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionActivity extends BaseActivity implements OnClickListener {

    public BirdListView		visitsList;
    public BirdListView		nearbyList;
    public TextView			visitsTitleText;
    public TextView			nearbyEmptyText;
    public TextView			moreButton;
    public EditText			searchEdit;
    /**
     * Current search text, sent with every nearby search; the text watcher updates it before each
     * search it triggers.
     */
    public String			keyword;
    /**
     * Toggled by the more button: true shows every visit row, false caps the visits list at three
     * rows.
     */
    public boolean			moreExpanded;
    public BirdScrollView	contentScroll;
    public LinearLayout		cooperationButton;
    public RelativeLayout	naviBackLayout;
    public LinearLayout		navigateBar;
    public TextView			addressText;
    public TextView			locateText;
    public StoreAdapter		visitsAdapter;
    public StoreAdapter		nearbyAdapter;

    public AMapLocationClient	locationClient;
    public GeocodeSearch		geocodeSearch;
    /**
     * Last successful fix; it stays null until the first one, and until then searchNearby sends
     * 0.0 for both coordinates.
     */
    public LatLonPoint			currentLocation;

    public RegionActivity(){
        keyword = "";
        moreExpanded = false;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.app = (BirdApplication)getApplication();

        Window window = getWindow();
        // setStatusBarColor only takes effect with the draw-bar-backgrounds flag set and the
        // translucent-status flag cleared; the layout flags then let content run under the
        // transparent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);	// transparent background
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_region);

        loadingContainer		= (RelativeLayout)findViewById(R.id.region_rlyo_loading);
        loadingView				= (AVLoadingIndicatorView)findViewById(R.id.region_loading);

        navigateBar				= (LinearLayout)findViewById(R.id.region_lyo_navigatebar);
        naviBackLayout			= (RelativeLayout)findViewById(R.id.region_rlyo_navi_back);

        contentScroll			= (BirdScrollView)findViewById(R.id.region_bsv_content);

        cooperationButton		= (LinearLayout)findViewById(R.id.region_lyo_cooperation);
        cooperationButton.setOnClickListener(this);

        addressText				= (TextView)findViewById(R.id.region_tv_location_address);
        locateText				= (TextView)findViewById(R.id.region_tv_locate);
        locateText.setOnClickListener(this);

        app.applyItemLayout(navigateBar, 0);
        naviBackLayout.setOnClickListener(this);

        visitsList				= (BirdListView)findViewById(R.id.region_blv_visits);
        nearbyList				= (BirdListView)findViewById(R.id.region_blv_nearby);
        visitsTitleText			= (TextView)findViewById(R.id.region_tv_visits);
        nearbyEmptyText			= (TextView)findViewById(R.id.region_tv_nearby);
        moreButton				= (TextView)findViewById(R.id.region_tv_more);
        moreButton.setOnClickListener(this);

        searchEdit				= (EditText)findViewById(R.id.region_et_search);
        searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Input is capped at 12 characters. Every accepted change, deletes included, fires one
        // nearby search, so typing a word issues one request per keystroke.
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        searchEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    keyword = s.toString();
                    searchNearby();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            }
        );

        visitsList.setOnItemClickListener(new OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the adapter's full item list, which is the list the rows
                    // draw from even when the visits list is collapsed to three rows.
                    LinkedList<Store> stores = visitsAdapter.items;
                    Store region = (stores != null) ? stores.get(position) : null;
                    finishWithRegion(RegionActivity.this, region);
                }
            }
        );
        nearbyList.setOnItemClickListener(new OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LinkedList<Store> stores = nearbyAdapter.items;
                    Store region = (stores != null) ? stores.get(position) : null;
                    finishWithRegion(RegionActivity.this, region);
                }
            }
        );

        // Quiet fix with no settings prompt or permission check; its listener runs searchNearby
        // when it reports, whether the fix succeeded or not.
        locate(false);	// locate when create
    }

    @Override public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from location settings or the cooperation page,
        // so visits are refetched each time, starting with retry count 0.
        loadVisits(0, new AppUtils.ResultCallback() {
            @Override public void onResult(int code, JSONArray datas, JSONObject json) {
                searchNearby();
                setLoadingVisible(false);
                contentScroll.smoothScrollTo(0, 0);
            }
        });
    }

    // 设置全屏
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplied on every focus gain, so returning from another window or dialog hides the
        // navigation bar again; sticky mode lets a swipe show the bars only briefly.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Log.e("RegionActivity", "onDestroy");
        // The client exists only after the first locate call; it is stopped, then destroyed, to
        // release it.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    /**
     * The return from the location settings screen (200), which reports no result of its own, and
     * any OK result trigger a new quiet location attempt.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 || resultCode == RESULT_OK) {
            locate(false);	// locate after set
        }
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.region_rlyo_navi_back:
            finish();
            break;
        case R.id.region_tv_locate:
            // Unlike the quiet calls, this path may open location settings and asks for the
            // fine-location permission before starting the fix.
            locate(true);
            break;
        case R.id.region_lyo_cooperation: {	// open cooperation page
                // The site root is opened in WebviewActivity, titled with the cooperation menu
                // string.
                String url = AppUtils.siteUrl("");
                String title = getResources().getString(R.string.menu_cooperation);
                Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
            }
            break;
        case R.id.region_tv_more:
            moreExpanded = !moreExpanded;
            updateMoreButton(moreExpanded);
            break;
        default:
            break;
        }
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
        // The back key finishes here without setting a result, the same as the navigation back
        // button.
        case KeyEvent.KEYCODE_BACK:
            finish();
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override public void setLoadingVisible(boolean visible) {
        // The negative top margin pulls the loading container up by 60% of the screen height; for
        // example, heightPixels 2000 gives a top margin of -1200 px. Hiding skips this and leaves
        // the last margin in place.
        if (visible) { // set loading in hided total container
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)loadingContainer.getLayoutParams();
            int top = -(int)(app.displayMetrics.heightPixels * 0.6);
            lp.setMargins(0, top, 0, 0);
            loadingContainer.setLayoutParams(lp);
        }

        super.setLoadingVisible(visible);
    }

    // return the chosen region to the caller
    public static void finishWithRegion(RegionActivity activity, Store region) {
        // A null region, possible when the adapter has no item list, only logs and leaves the
        // activity open. Otherwise the Store travels as the Serializable extra "region_data" with
        // RESULT_OK, and the activity finishes.
        if (region == null) {
            Log.e("RegionActivity", "goRegion region null");
        } else {
            Log.e("RegionActivity", "goRegion region_id=" + region.id);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("region_data", region);
            intent.putExtras(bundle);
            activity.setResult(RESULT_OK, intent);
            activity.finish();
        }
    }

    public final void showVisits(LinkedList<Store> stores) {
        setLoadingVisible(false);

        // A null list becomes an empty one, so the size checks below and the adapter always get a
        // list.
        if (stores == null) { stores = new LinkedList<Store>(); }
        // The adapter is built once; later loads swap its item list and notify, so the list view
        // keeps the same adapter.
        if (visitsAdapter != null) {
            visitsAdapter.items = stores;
            visitsAdapter.notifyDataSetChanged();
        } else {
            visitsAdapter = new StoreAdapter(this, stores, R.layout.it_region);
            visitsList.setAdapter(visitsAdapter);
        }

        // adjust list height
        updateMoreButton(false);
        // An empty result hides both the list and its title with GONE, so they take no space.
        visitsList.setVisibility(stores.size() > 0 ? View.VISIBLE : View.GONE);
        visitsTitleText.setVisibility(stores.size() > 0 ? View.VISIBLE : View.GONE);
    }

    public static void applyVisits(RegionActivity activity, LinkedList<Store> stores) {
        activity.showVisits(stores);
    }

    /**
     * retryCount is passed to postAsync and grows by one on each retry. An empty body retries
     * while response.httpCode is below 64, passing response.httpCode + 1 as the next retryCount.
     * At 64 or more it gives up with code 44 and an empty list.
     */
    public final void loadVisits(int retryCount, AppUtils.ResultCallback callback) {
        // With no logged-in user no request is made: the list is emptied and the callback gets
        // code 0 at once, so onResume still runs the nearby search.
        if (app.user == null) { // don't care login failed
            showVisits(null);
            callback.onResult(0, null, null); return;
        }
        // show loading first
        setLoadingVisible(true);

        String url = AppUtils.miniappUrl("/region_used_datas");
        try {
            JSONObject params = new JSONObject();
            // The request body is a JSON object holding the user's id under uid.
            params.put("uid", app.user.id);
            app.apiClient.postAsync(url, params, this, retryCount, new HttpUtils.ResponseCallback(){
                    @Override public void onResponse(ApiResponse response) {
                        String body = response.body;
                        // Any non-empty body counts as an answer. A body whose datas array is
                        // missing or empty shows a data-error toast, yet still yields code 0 with
                        // an empty list.
                        if (body != null && !body.isEmpty()) {
                            LinkedList<Store> stores = new LinkedList<Store>();
                            JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                            if (datas != null && datas.length() >= 1) {
                                final String timeFormat = getResources().getString(R.string.sys_time);
                                final String visitText = getResources().getString(R.string.region_visit);
                                for (int i=0; i<datas.length(); ++i) {
                                    JSONObject item = AppUtils.optJsonObjectAt(datas, i);
                                    Store store = new Store(item);
                                    // Each visit gets buyCount 1 and is featured when its id
                                    // equals the currently chosen app.region. Its label is the
                                    // region_visit string with {{t}} replaced by visitTime
                                    // formatted through sys_time.
                                    store.buyCount = 1;
                                    store.featured = (app.region.id == store.id);
                                    store.label = visitText.replace("{{t}}", AppUtils.formatDateTemplate(timeFormat, store.visitTime));
                                    stores.add(store); // add item to these
                                }
                            } else {
                                showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                            }
                            showVisits(stores);

                            callback.onResult(0, null, null);
                        } else if (response.httpCode < 64) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadVisitsRetry(RegionActivity.this, ++response.httpCode, callback);
                        } else {
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                            showVisits(null);
                            callback.onResult(44, null, null);
                        }
                    }
                }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Static entry used by the retry path; it forwards to loadVisits with the next count.
     */
    public static void loadVisitsRetry(RegionActivity activity, int retryCount, AppUtils.ResultCallback callback) {
        activity.loadVisits(retryCount, callback);
    }

    /**
     * Uses the same create-once, swap-items adapter handling as showVisits, but the nearby list
     * has no row cap, so its height grows with every store.
     */
    public static void showNearby(RegionActivity activity, LinkedList<Store> stores) {
        if (activity.nearbyAdapter != null) {
            activity.nearbyAdapter.items = stores;
            activity.nearbyAdapter.notifyDataSetChanged();
        } else {
            activity.nearbyAdapter = new StoreAdapter(activity, stores, R.layout.it_region);
            activity.nearbyList.setAdapter(activity.nearbyAdapter);
        }
        // adjust list height
        DisplayMetrics displayMetrics = activity.app.displayMetrics;
        ViewGroup.LayoutParams lp = activity.nearbyList.getLayoutParams();
        if (lp != null) {
        	// The height is rows times 66 dp, converted to pixels; for example, 4 stores at
        	// density 3.0 give 4*66*3 = 792 px.
        	lp.height = (int)(stores.size() * 66 * displayMetrics.density);
        	activity.nearbyList.setLayoutParams(lp);
        }
        // INVISIBLE keeps the space reserved, unlike the GONE used for the visits list.
        activity.nearbyList.setVisibility(stores.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        activity.nearbyEmptyText.setVisibility(stores.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void searchNearby() {
        double cur_lat = 0.0;
        double cur_lon = 0.0;
        if (currentLocation != null) {
            cur_lat = currentLocation.getLatitude();
            cur_lon = currentLocation.getLongitude();
        }
        // Results go to a RegionDistanceCallback built from this activity and the coordinates sent
        // with the query.
        app.fetchNearbyRegions(this, cur_lat, cur_lon, keyword, 0, 24, true, new RegionDistanceCallback(this, cur_lon, cur_lat));
    }

    /**
     * Sizes the visits list to every row when show is true, or to at most three when false, and
     * picks the matching label. visitsAdapter must already exist. Example: 5 visits collapsed give
     * len 3 and height 3*66*density; expanded they give 5 rows.
     */
    public final void updateMoreButton(boolean show) {
        int len = visitsAdapter.getCount();
        if (!show && len > 3) { len = 3; } // shrink

        // adjust list height
        DisplayMetrics displayMetrics = app.displayMetrics;
        ViewGroup.LayoutParams lp = visitsList.getLayoutParams();
        if (lp != null) {
        	lp.height = (int)(len * 66 * displayMetrics.density);
        	visitsList.setLayoutParams(lp);
        }
        String text = getResources().getString(show ? R.string.region_more_hide : R.string.region_more_show);
        moreButton.setText(text);
        // The button shows only with more than three visits; with three or fewer there is nothing
        // to toggle.
        moreButton.setVisibility(visitsAdapter.getCount() > 3 ? View.VISIBLE : View.INVISIBLE);
    }

    // first check gps
    public final void locate(boolean setting) {
        // With setting true, the settings screen and the permission request both go out without
        // waiting, so the fix below starts before the user returns. onActivityResult for code 200
        // then runs a fresh quiet fix.
        Log.e("RegionActivity", "location set=" + setting);

        if (setting) {
            LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked; settings open only when it is disabled.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // open gps
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                this.startActivityForResult(intent, 200);
            }

            String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};
            app.checkPermissions(this, permissions);
        }
        // An existing client is stopped before reuse, so a pending request is replaced. The
        // listener is attached only when the client is first built and serves every later fix.
        if (locationClient != null) {
            locationClient.stopLocation();
        } else {
            locationClient = new AMapLocationClient(this);
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override public void onLocationChanged(AMapLocation location) {
                    Log.e("RegionActivity", "onLocation code=" + location.getErrorCode());
                    if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                        // Built from latitude then longitude, matching getLatitude and getLongitude,
                        // which searchNearby reads.
                        currentLocation = new LatLonPoint(location.getLatitude(),location.getLongitude());
                        Log.e("RegionActivity", "onLocation ok, lat=" + location.getLatitude() + ",lng=" + location.getLongitude());
                        // The nearby search runs before geocoding, so the list does not wait for
                        // the address.
                        searchNearby();	// search nearby locations
                        // do regeocode search
                        if (currentLocation != null) {
                            // geocodeSearch is created once, but the listener is set again on
                            // every fix, so only the newest listener receives results.
                            if (geocodeSearch == null) {
                                geocodeSearch = new GeocodeSearch(RegionActivity.this);
                            }
                            // set the regeocode result listener
                            GeocodeSearch.OnGeocodeSearchListener listener = new GeocodeSearch.OnGeocodeSearchListener() {
                                @Override public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                                    // Only rCode 1000 with a result and a non-null format address
                                    // fills the address line; every other outcome shows
                                    // region_no_location. The text shown joins province, city,
                                    // district and township with no separators, instead of using
                                    // the format address itself.
                                    if (rCode == 1000 && result != null) {
                                        if (result.getRegeocodeAddress() != null
                                                && result.getRegeocodeAddress().getFormatAddress() != null) {
                                            String address = result.getRegeocodeAddress().getProvince();
                                            address = address + result.getRegeocodeAddress().getCity() + result.getRegeocodeAddress().getDistrict()
                                                    + result.getRegeocodeAddress().getTownship();
                                            addressText.setText(address);
                                            Log.e("RegionActivity", "onRegeocodeSearched address=" + address);
                                        } else {
                                            String noloc = getResources().getString(R.string.region_no_location);
                                            addressText.setText(noloc);
                                        }
                                    } else {
                                        String noloc = getResources().getString(R.string.region_no_location);
                                        addressText.setText(noloc);
                                    }
                                }
                                @Override public void onGeocodeSearched(GeocodeResult result, int rCode) {
                                    // no geocode
                                }
                            };
                            geocodeSearch.setOnGeocodeSearchListener(listener);
                            RegeocodeQuery query = new RegeocodeQuery(currentLocation, 1000.0F, "autonavi");
                            // 设置异步逆地理编码请求
                            geocodeSearch.getFromLocationAsyn(query);
                        }
                    } else {
                        // On a failed fix the search still runs, with the previous
                        // currentLocation, or with 0.0 coordinates if there has never been a fix.
                        searchNearby();
                    }
                }
            });
        }
        AMapLocationClientOption optionGps = new AMapLocationClientOption();
        // One fix per start in high-accuracy mode, so each locate call leads to a single listener
        // report.
        optionGps.setOnceLocation(true);
        optionGps.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(optionGps);
        locationClient.startLocation();
    }
}
