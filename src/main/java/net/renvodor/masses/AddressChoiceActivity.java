/*
 * Shows a map for choosing a place and returns the choice to the caller as a Location in the
 * result intent. onCreate either starts a one-shot location fix, when neither the intent nor
 * app.location gives a starting point, or centres the map there and calls startReverseGeocode. The
 * reverse-geocode reply becomes the first list row and triggers searchPoi; onPoiSearched then
 * fills the shared result list with that row followed by places within 1000 metres. The OK button
 * copies the selected row's position and title into a Location and finishes through
 * finishWithResult, which the back paths also use.
 */
package net.renvodor.masses;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AddressItemClickListener;
import app.ui.AddressLocationListener;
import app.ui.AddressRadioListener;
import app.ui.AddressSearchWatcher;
import app.ui.AddressSuggestClickListener;
import app.ui.MapCameraListener;
import app.ui.adapter.AddressSearchAdapter;
import app.data.ConsigneeAddress;
import app.data.Location;
import app.popup.BaseActivity;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import net.renvodor.masses.widget.SegmentedGroup;

public class AddressChoiceActivity extends BaseActivity implements View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener,
        PoiSearch.OnPoiSearchListener {

    public RelativeLayout backButton;
    public TextView okButton;
    public LinearLayout navBar;
    public TextView titleView;
    /**
     * Starting point from the intent; when OK is pressed, it is reused, or created if null, and
     * returned to the caller.
     */
    public Location addressData;

    public MapView mapView;
    public com.amap.api.maps.AMap aMap;
    public SegmentedGroup typeGroup;
    public AutoCompleteTextView keywordInput;
    public ListView resultList;

    public AMapLocationClient locationClient;
    /**
     * Centre for both the reverse geocode and the place search; startReverseGeocode and searchPoi
     * send nothing while it is null.
     */
    public LatLonPoint centerPoint;
    public GeocodeSearch geocodeSearch;
    public PoiSearch poiSearch;
    public Marker centerMarker;
    /**
     * Shown by startReverseGeocode and dismissed only in onRegeocodeSearched.
     */
    public ProgressDialog progressDialog = null;// 搜索时进度条

    // poi搜索
    public PoiSearch.Query poiQuery;
    public String searchType;
    public String city = "";
    public AddressSearchAdapter resultAdapter;
    /**
     * Becomes row 0 of the list once the centre is geocoded; its address text serves as both title
     * and snippet.
     */
    public PoiItem regeoResult;
    public List<PoiItem> poiItems;// poi数据
    public List<PoiItem> searchResults;
    public List<Tip> tipItems;
    public int pageIndex = 0;
    /**
     * Category values for the place query. The constructor makes the first one the default, and
     * searchType carries the active value into searchPoi.
     */
    public String[] typeNames = new String[]{"住宅区","学校","楼宇","商场"};
    public boolean rowPicked;

    public boolean searchPending;
    public String pendingKeyword;
    /**
     * Lets tipListener open the dropdown by itself only on the first successful suggestion reply.
     */
    public boolean firstTip = true;

    public AddressChoiceActivity()
    {
        searchType = typeNames[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_address_choice);

        Intent intent = getIntent();
        addressData = (ConsigneeAddress) intent.getSerializableExtra("address_data");

        titleView = (TextView) findViewById(R.id.address_choice_txv_navi_title);
        okButton = (TextView) findViewById(R.id.address_choice_txv_ok);
        navBar = (LinearLayout) findViewById(R.id.address_choice_lyo_navigatebar);
        backButton = (RelativeLayout) findViewById(R.id.address_choice_rlyo_navi_back);

        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        app = ((BirdApplication) getApplication());
        app.applyItemLayout(navBar,0);

        mapView = (MapView) findViewById(R.id.address_choice_map);
        // MapView needs onCreate with the saved state before getMap is used; the lifecycle
        // overrides further down forward the rest of the calls.
        mapView.onCreate(savedInstanceState);

        resultList = (ListView)findViewById(R.id.listview);
        resultAdapter = new AddressSearchAdapter(this);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AddressItemClickListener(AddressChoiceActivity.this));

        typeGroup = (SegmentedGroup)findViewById(R.id.segmented_group);
        typeGroup.setOnCheckedChangeListener(new AddressRadioListener(AddressChoiceActivity.this));

        keywordInput = (AutoCompleteTextView)findViewById(R.id.address_choice_actv_keyWord);
        keywordInput.addTextChangedListener(new AddressSearchWatcher(AddressChoiceActivity.this));
        keywordInput.setOnItemClickListener(new AddressSuggestClickListener(AddressChoiceActivity.this) );

        geocodeSearch = new GeocodeSearch(this);
        // register this activity as the geocode result listener
        geocodeSearch.setOnGeocodeSearchListener(this);
        progressDialog = new ProgressDialog(this);

        toggleSoftInput(keywordInput);

        aMap = mapView.getMap();
        aMap.getUiSettings().setMyLocationButtonEnabled(true);

        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setCompassEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        aMap.setOnCameraChangeListener(new MapCameraListener(AddressChoiceActivity.this));

        // A location fix is needed only when there is no starting point at all;
        // AddressLocationListener handles the fix when it arrives.
        if (null == addressData && null == app.location) {
            app.checkPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});

            if (null == locationClient) {
                locationClient = new AMapLocationClient(this);
                locationClient.setLocationListener(new AddressLocationListener(AddressChoiceActivity.this));
            } else {
                locationClient.stopLocation();
            }

            //set locate param
            AMapLocationClientOption locateOpt = new AMapLocationClientOption();
            // One high-accuracy fix is enough to centre the map; the client is stopped and
            // released in onDestroy.
            locateOpt.setOnceLocation(true);
            locateOpt.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(locateOpt);
            locationClient.startLocation();
        }
        else
        {
            // A passed address takes priority over the app's last known location. Either way the
            // map centres at zoom 16 and the reverse geocode starts.
            if (null != addressData){
                centerPoint = new LatLonPoint(addressData.latitude, addressData.longitude);
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(addressData.latitude, addressData.longitude), 16f));
            } else {
                centerPoint = new LatLonPoint(app.location.latitude, app.location.longitude);
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.location.latitude, app.location.longitude), 16f));
            }

            startReverseGeocode();
            searchPending = false;
            keywordInput.setText("");
        }

        searchResults = new ArrayList<>();
    }

    /**
     * Always reports RESULT_OK, even when loc is null; AddressAddActivity treats a null Location
     * as no change.
     */
    public final void finishWithResult(Location loc)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("address_data", loc);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            // Back returns a null result, in the same way as the navigation back button.
            finishWithResult(null);
        }

        return super.onKeyUp(keyCode, event);
    }

    public final void startReverseGeocode()
    {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条风格，风格为圆形，旋转的
        progressDialog.setIndeterminate(false);// 设置进度条是否为不明确
        progressDialog.setCancelable(true);// 设置进度条是否可以按退回键取消
        progressDialog.setMessage(getResources().getString(R.string.search_loading));
        // The spinner is shown before the null check below, and only onRegeocodeSearched dismisses
        // it.
        progressDialog.show();

        android.util.Log.e("AddressChoiceActivity", "geoAddress");
        keywordInput.setText("");

        if (centerPoint == null) {
            return;
        }

        // Asks for the address within 1000 metres of centerPoint; the reply arrives in
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(centerPoint, 1000f, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Only code 1000 is treated as success, and other codes are shown in a toast. A success
        // with no formatted address leaves the list unchanged, and no place search runs.
        if (rCode == 1000){
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                // The row text is built from province, city, district and township; the formatted
                // address is only checked for null.
                String formatAddress = result.getRegeocodeAddress().getProvince() + result.getRegeocodeAddress().getCity()
                        + result.getRegeocodeAddress().getDistrict() + result.getRegeocodeAddress().getTownship();
                regeoResult = new PoiItem("regeo",centerPoint,formatAddress,formatAddress);
                searchPoi();
            }
        } else {
            Toast.makeText(AddressChoiceActivity.this,"error code is "+rCode,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    // poi搜索回调: row 0 is the center's own address, the places follow.
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // The reference check discards replies to a search that searchPoi has since replaced.
        // searchResults is the same list object every time: it is refilled in place and handed to
        // the adapter again.
        if (rCode == 1000 && result != null && result.getQuery() == poiQuery) {
            poiItems = result.getPois();
            searchResults.clear();
            if (regeoResult != null) searchResults.add(regeoResult);
            searchResults.addAll(poiItems);
            resultAdapter.items = searchResults;
            resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    /**
     * Each call restarts from page 0 with a new query for up to 32 places of type searchType.
     * Without a centre, the query is stored but not sent, so any reply still due for an earlier
     * search is dropped by onPoiSearched.
     */
    public void searchPoi() {
        pageIndex = 0;

        poiQuery = new PoiSearch.Query(city, searchType, "");
        poiQuery.setCityLimit(true);
        poiQuery.setPageSize(32);
        poiQuery.setPageNum(pageIndex);

        android.util.Log.e("AddressChoiceActivity", "doSearchQuery");
        if (centerPoint != null) {
            poiSearch = new PoiSearch(AddressChoiceActivity.this, poiQuery);
            // register this activity as the poi result listener
            poiSearch.setOnPoiSearchListener(AddressChoiceActivity.this);
            // Limits results to a 1000-metre circle around centerPoint, ordered by distance.
            PoiSearch.SearchBound bound = new PoiSearch.SearchBound(centerPoint, 1000,true);
            poiSearch.setBound(bound);
            // 异步搜索
            poiSearch.searchPOIAsyn();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.address_choice_txv_ok:
                PoiItem item = null;
                int index = resultAdapter.selectedIndex;
                // Any index below 1 is refused, so row 0 cannot be confirmed; onPoiSearched fills
                // that row with the reverse-geocoded centre whenever there is one.
                if (resultAdapter.selectedIndex < 1)
                {
                    showToastRes(R.string.search_select, Toast.LENGTH_SHORT);
                    return;
                }

                item = (PoiItem) resultAdapter.getItem(index);

                LatLonPoint point = item.getLatLonPoint();
                if (addressData == null) {
                    addressData = new Location();
                }

                // Only position and title are copied; any other data in a Location passed in
                // through the intent stays as it was.
                addressData.latitude = point.getLatitude();
                addressData.longitude = point.getLongitude();
                addressData.address  = item.getTitle();
                finishWithResult(addressData);
                break;
            case R.id.address_choice_rlyo_navi_back:
                finishWithResult(null);
                break;
        }
    }

    // 输入提示回调
    public Inputtips.InputtipsListener tipListener =  new Inputtips.InputtipsListener(){
        @Override
        public void onGetInputtips(List<Tip> tips, int rcode){
            if (rcode == 1000) {
                tipItems = tips;
                // Names are added in the same order as tips, so position i in the dropdown matches
                // tipItems.get(i).
                List<String> listString = new ArrayList<String>();
                for (int i = 0; i < tips.size(); i++) {
                    listString.add(tips.get(i).getName());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getApplicationContext(), R.layout.it_route_inputs, listString);
                keywordInput.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                if (firstTip) {
                    firstTip = false;
                    keywordInput.showDropDown();
                }
            } else {
                showToastText("erroCode " + rcode,Toast.LENGTH_SHORT);
            }
        }
    };

    public final void toggleSoftInput(View view)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        // The map is destroyed before the superclass call; the location client exists only when
        // onCreate took the locate branch.
        mapView.onDestroy();
        super.onDestroy();

        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        // The map resumes before the superclass and pauses after it, mirroring onPause.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onRestoreInstanceState(savedInstanceState, persistentState);

        mapView.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

}
