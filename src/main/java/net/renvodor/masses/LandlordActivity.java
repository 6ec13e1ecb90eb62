/*
 * Screen where a logged-in user applies to be the landowner of the current region and then sees
 * the state of that request, with links to rules, a QR code and income data. onCreate binds the
 * views and mirrors three text fields into the name, phone and area strings, then calls
 * refreshView and loadRequestData. A reply with a usable createTime becomes requestData, which
 * drives refreshView's visibility switching and, for a request with a positive flag and area id,
 * triggers loadAreas. submitRequest validates the mirrored strings before posting, and on success
 * reloads the request data. Every network path opens LoginActivity instead when app.user is null.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.LandlordAreaCallback;
import app.ui.LandlordIncomeCallback;
import app.data.ApiResponse;
import app.data.Reservation;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.PhotoPopup;

import app.util.DebugLog;

import java.util.Date;

import org.json.JSONObject;

public class LandlordActivity extends BaseActivity implements View.OnClickListener{
    public LinearLayout navigateBar;
    public RelativeLayout backButton;
    /**
     * Latest text of nameInput, kept in step by its TextWatcher; submitRequest reads this string,
     * not the EditText.
     */
    public String name = "";
    public  String phone = "";
    public EditText nameInput;
    public EditText phoneInput;
    public EditText areaInput;
    public LinearLayout incomeLayout;
    public LinearLayout requestButton;
    public LinearLayout requestLayout;
    public LinearLayout ratenumLayout;
    public LinearLayout  rulerLayout;
    public LinearLayout   qrcodeLayout;
    public String area = "";
    public TextView areaNameText;
    public TextView datetimeText;
    public TextView stateText;
    public TextView  ratenumText;
    public PhotoPopup qrcodeDialog;
    /**
     * Stays null until loadRequestData gets a reply whose createTime exceeds 10. refreshView uses
     * null versus non-null to choose between the request form and the status view.
     */
    public Reservation requestData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast gives access to user, region and apiClient; every request below dereferences
        // app.region.id.
        app = (BirdApplication) getApplication();
        Window window = this.getWindow();
        // These flags let the layout draw under a transparent status bar while keeping stable
        // insets.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_landlord);
        navigateBar = (LinearLayout) findViewById(R.id.landlord_lyo_navigatebar);
        backButton = (RelativeLayout)findViewById(R.id.landlord_rlyo_navi_back);
        requestButton = (LinearLayout) findViewById(R.id.landlord_lyo_request_do);
        requestButton.setOnClickListener(LandlordActivity.this);
        requestLayout = (LinearLayout) findViewById(R.id.landlord_lyo_request);
        rulerLayout = (LinearLayout) findViewById(R.id.landlord_lyo_ruler);
        qrcodeLayout = (LinearLayout) findViewById(R.id.landlord_lyo_qrcode);
        rulerLayout.setOnClickListener(LandlordActivity.this);
        qrcodeLayout.setOnClickListener(LandlordActivity.this);
        ratenumLayout = (LinearLayout) findViewById(R.id.landlord_lyo_ratenum);
        incomeLayout = (LinearLayout) findViewById(R.id.landlord_lyo_income);
        incomeLayout.setOnClickListener(LandlordActivity.this);
        areaNameText = (TextView)findViewById(R.id.landlord_tv_area_name) ;
        datetimeText = (TextView)findViewById(R.id.landlord_tv_datetime);
        stateText = (TextView)findViewById(R.id.landlord_tv_state);
        ratenumText = (TextView)findViewById(R.id.landlord_tv_ratenum);

        nameInput = (EditText)findViewById(R.id.landlord_et_name);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps are 12 characters for the name, 11 digits for the phone and 16 characters for the
        // area.
        InputFilter[] filters = {new InputFilter.LengthFilter(12)};
        nameInput.setFilters(filters);
        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Copies every edit, so the string always matches the visible text and becomes
                // empty when the field is cleared.
                name = s.toString();
                DebugLog.logDebug(DebugLog.startBuilder("mStrName="), name, "LandlordActivity");
            }
        });

        phoneInput = (EditText)findViewById(R.id.landlord_et_phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        InputFilter[] filters2 = {new InputFilter.LengthFilter(11)};
        phoneInput.setFilters(filters2);
        phoneInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                phone = s.toString();
                DebugLog.logDebug(DebugLog.startBuilder("mStrPhone="), phone, "LandlordActivity");
            }
        });

        areaInput = (EditText)findViewById(R.id.landlord_et_area);
        areaInput.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filters3 = {new InputFilter.LengthFilter(16)};
        areaInput.setFilters(filters3);
        areaInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                area = s.toString();
                DebugLog.logDebug(DebugLog.startBuilder("mStrArea="), area, "LandlordActivity");
            }
        });

        app.applyItemLayout(navigateBar, 0);
        backButton.setOnClickListener(LandlordActivity.this);
        // requestData is still null here, so the form shows first; loadRequestData replaces it
        // asynchronously if a request already exists.
        refreshView();
        // Retry count starts at 0.
        loadRequestData(0);
    }

    @Override
    public void onStop(){ super.onStop();}

    @Override
    public void onPause(){ super.onPause();}

    @Override
    public void onDestroy(){ super.onDestroy();}

    @Override
    public void onResume(){ super.onResume();}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Reapplied on each focus gain to hide the navigation bar in sticky immersive mode;
            // the flags set in onCreate do not hide it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.landlord_rlyo_navi_back:  finish(); break;
            // A user tap always starts with retry count 0.
            case R.id.landlord_lyo_request_do: submitRequest(0); break;
            case R.id.landlord_lyo_ruler:
            {
                String title = getResources().getString(R.string.landlord_ruler);
                openWebView(AppUtils.siteUrl("/landowner_ruler"), title);
            }
            break;
            case R.id.landlord_lyo_qrcode: {
                if (app.user == null) {
                    openLogin();

                } else {
                    // region_id is placed before miniappUrl builds the full URL; uid, width 1280
                    // and an empty https value are then appended with '&' to the same query.
                    String urlAbsolute = "/wxacode?region_id=" + app.region.id;
                    String urlString = AppUtils.miniappUrl(urlAbsolute);
                    urlString += "&uid=" + app.user.id;
                    String urlParams = "&width=" + 1280 + "&https=" ;
                    urlString += urlParams;
                    app.apiClient.getAsync(urlString, this, 0, new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            DebugLog.logDebug(DebugLog.startBuilder("distrib_lyo_qrcode="), response.body, "LandlordActivity");

                            // Only one PhotoPopup is kept: later replies replace its image instead
                            // of creating another popup.
                            if (qrcodeDialog != null) {
                                qrcodeDialog.showImage(response.body);
                            } else {
                                qrcodeDialog = new PhotoPopup(LandlordActivity.this, response.body);
                            }

                        }
                    });
                }
            }
            break;
            case R.id.landlord_lyo_income: {
                if (app.user == null) {
                    openLogin();

                } else {
                    String urlString = AppUtils.siteUrl("/token_coder");
                    try {
                        Date now = new Date(System.currentTimeMillis());
                        // Unix time in seconds. The same value is sent as ts and handed to
                        // LandlordIncomeCallback.
                        int currentTime = (int)(now.getTime() / 1000L);
                        JSONObject params = new JSONObject();
                        params.put("region_id",app.region.id);
                        params.put("ts", currentTime);
                        params.put("uid", app.user.id);
                        app.apiClient.postAsync(urlString, params, this, 0, new LandlordIncomeCallback(this, currentTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes explicitly, and the event is still passed on to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    public final void openWebView(String url,String title){
        Intent intent = new Intent(getApplicationContext(),WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title",title);
        startActivity(intent);
    }

    public final void openLogin() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    /**
     * retryCount goes to postAsync. The reply handler feeds an incremented count back through
     * reloadRequestData on an empty body.
     */
    public final void loadRequestData(int retryCount) {
        if (app.user == null) {
            openLogin();

        } else {
            String urlString = AppUtils.miniappUrl("/landowner_request_data");
            try {
                JSONObject params = new JSONObject();
                params.put("region_id",app.region.id);
                params.put("uid", app.user.id);
                app.apiClient.postAsync(urlString, params, this, retryCount,
                        new HttpUtils.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                // A null or empty body counts as a failure and goes to the retry
                                // branch; a non-empty body without a data object is ignored.
                                if (response.body != null && !response.body.isEmpty()) {
                                    JSONObject data = AppUtils.optJsonObject(response.json, "data");
                                    if (data != null) {
                                        String timeFormat = LandlordActivity.this.getResources().getString(R.string.landlord_tf);
                                        Reservation request = new Reservation(timeFormat, data);
                                        // Replies with createTime of 10 or less leave requestData
                                        // unchanged, so the form stays visible.
                                        if (request.createTime > 10) {
                                            requestData = request;
                                            refreshView();
                                            // Areas are fetched only when both values are
                                            // positive; for example flag 1 with areaId 7 calls
                                            // loadAreas with raid 7.
                                            if (request.flag > 0 && request.areaId > 0) {
                                                LandlordActivity.loadAreas(LandlordActivity.this, request.areaId, 0);
                                            }
                                        }
                                    }
                                }else {
                                    // retry up to the third attempt, then report the error
                                    if (response.httpCode < 3) {
                                        LandlordActivity.this.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                                        // The ++ changes the response field before it is passed
                                        // on. Traced: httpCode 0 retries with 1, 1 with 2, and 2
                                        // with 3; a reply at 3 shows the data error instead.
                                        LandlordActivity.reloadRequestData(LandlordActivity.this, ++response.httpCode);
                                    } else {
                                        LandlordActivity.this.showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                                    }
                                }
                            }
                        }); //end call async
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses between three states. With no request it shows the form and the request button. With
     * flag below 1 it shows the creation time and the state label. Otherwise it shows the confirm
     * time, area name, rate and income entry.
     */
    public final void refreshView(){
        if (requestData != null){
            requestLayout.setVisibility(View.GONE);
            qrcodeLayout.setVisibility(View.VISIBLE);
            requestButton.setVisibility(View.GONE);

            datetimeText.setVisibility(View.VISIBLE);
            if (requestData.flag < 1) {
                datetimeText.setText(requestData.createTimeText);
                stateText.setVisibility(View.VISIBLE);
                areaNameText.setVisibility(View.GONE);
                ratenumLayout.setVisibility(View.GONE);
                ratenumText.setVisibility(View.GONE);
            } else {
                datetimeText.setText(requestData.confirmTimeText);
                stateText.setVisibility(View.GONE);
                areaNameText.setVisibility(View.VISIBLE);
                ratenumLayout.setVisibility(View.VISIBLE);
                ratenumText.setVisibility(View.VISIBLE);
                // For example a rateNum of 15 is shown as "15%".
                ratenumText.setText(String.valueOf(requestData.rateNum) + "%");
                incomeLayout.setVisibility(View.VISIBLE);
                // Returning early keeps the income entry visible; the other two states fall
                // through and hide it below.
                return;
            }
        } else {
            requestLayout.setVisibility(View.VISIBLE);
            requestButton.setVisibility(View.VISIBLE);
            qrcodeLayout.setVisibility(View.GONE);

            datetimeText.setVisibility(View.GONE);
            stateText.setVisibility(View.GONE);
            ratenumText.setVisibility(View.VISIBLE);
            areaNameText.setVisibility(View.GONE);
            ratenumLayout.setVisibility(View.GONE);
        }

        incomeLayout.setVisibility(View.GONE);
    }

    /**
     * Takes retryCount because retries re-enter through resubmitRequest. That path re-reads and
     * revalidates the current field strings, which may have changed since the first tap.
     */
    public final void submitRequest(int retryCount) {
        boolean isValid = false;
        // Checks run in order and only the first failure shows a hint. The phone needs at least 8
        // digits, so 8 to 11 given the length filter. Name and area must still have a character
        // after stripInvalidXmlChars.
        if (phone.length() < 8) {
            showToastRes(R.string.address_add_phone_hint, Toast.LENGTH_SHORT);

        } else if (AppUtils.stripInvalidXmlChars(name).length() < 1) {
            showToastRes(R.string.landlord_req_name_hint, Toast.LENGTH_SHORT);

        } else  if (area.length() < 1 || AppUtils.stripInvalidXmlChars(area).length() < 1) {
            showToastRes(R.string.landlord_req_area_hit, Toast.LENGTH_SHORT);

        } else {
            isValid = true;
        }

        if (!isValid) return;

        if (app.user == null) {
            openLogin();

        } else {
            String urlString = AppUtils.miniappUrl("/landowner_request_add");
            try {
                // The stripped name and area are sent; the phone is sent as typed because its
                // input type allows only numbers.
                String validName = AppUtils.stripInvalidXmlChars(name);
                String validArea = AppUtils.stripInvalidXmlChars(area);
                JSONObject params = new JSONObject();
                params.put("region_id",app.region.id);
                params.put("phone", phone);
                params.put("name", validName);
                params.put("area_name", validArea);
                params.put("uid", app.user.id);
                app.apiClient.postAsync(urlString, params, this, retryCount,
                        new HttpUtils.ResultCallback() {
                            @Override
                            public void onResult(ApiResponse response) {
                                if (response.body != null && !response.body.isEmpty()) {
                                    String alertText;
                                    // A non-zero result shows the save-failure text with the code
                                    // appended, for example result 2 gives "<fail text>:2".
                                    if (response.result != 0) {
                                        StringBuilder resultBuilder = DebugLog.concatBuilder(LandlordActivity.this.getResources().getString(R.string.server_save_fail), ":");
                                        alertText = resultBuilder.append(response.result).toString();
                                    } else {
                                        alertText = LandlordActivity.this.getResources().getString(R.string.landlord_req_ok);
                                        // After success, the request data is reloaded from retry
                                        // 0, and refreshView switches to the status view once the
                                        // new request comes back.
                                        LandlordActivity.reloadRequestData(LandlordActivity.this, 0);
                                    }
                                    showToastText(alertText, Toast.LENGTH_LONG);

                                } else {
                                    if (response.httpCode < 3) {
                                        LandlordActivity.this.showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                                        // Same retry rule as loadRequestData: the count increases
                                        // from the reply's httpCode until it reaches 3.
                                        LandlordActivity.resubmitRequest(LandlordActivity.this, ++response.httpCode);
                                    } else {
                                        LandlordActivity.this.showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                                    }
                                }
                            }
                        }); //end call async
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so callbacks can start it. It posts the region and raid, and LandlordAreaCallback
     * handles the reply.
     */
    public static void loadAreas(LandlordActivity activity, int raid, int retryCount) {
        String urlString = AppUtils.regionUrl("/areas_data");
        try {
            JSONObject params = new JSONObject();
            params.put("region_id",activity.app.region.id);
            params.put("raid",raid);
            activity.app.apiClient.postAsync(urlString, params, activity, retryCount, new LandlordAreaCallback(activity, raid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //end loadAreas

    /**
     * Static entry points that let the anonymous callbacks and helper classes re-enter the
     * activity's instance methods.
     */
    public static void reloadRequestData(LandlordActivity activity, int retryCount) {
        activity.loadRequestData(retryCount);
    }

    public static void resubmitRequest(LandlordActivity activity, int retryCount) {
        activity.submitRequest(retryCount);
    }

    public static void openWebViewOf(LandlordActivity activity,String url,String title){
        activity.openWebView(url,title);
    }
}
