/*
 * Lists a member's delivery addresses and leads to AddressAddActivity to add or edit one. The uid
 * comes from the intent, falling back to the signed-in user's id or 0. onResume reloads the list
 * from the miniapp /address_datas endpoint every time, so changes made on the form show on return.
 * loadAddresses fetches and parses the list, and refreshList swaps it into the adapter and chooses
 * between the list and the no-data panel.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.data.ApiResponse;
import app.data.ConsigneeAddress;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.ui.AddressListener;
import app.ui.adapter.AddressPickAdapter;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's address book (extra "uid"). Add opens AddressAddActivity empty, a row's modify link
 * opens it with the address; the list is loaded again whenever this screen comes back.
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout navigateBar;
    public RelativeLayout naviBackView;
    public TextView addButton;
    public LinearLayout noDataLayout;
    public ListView addressListView;
    public AddressPickAdapter addressAdapter;
    /**
     * 0 stands for no user given and is sent in the request as is.
     */
    public int uid = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_address);

        // loadingContainer and loadingView are not declared here; they are inherited from
        // BaseActivity.
        loadingContainer = (RelativeLayout) findViewById(R.id.address_rlyo_loading);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.address_loading);
        navigateBar = (LinearLayout) findViewById(R.id.address_lyo_navigatebar);
        naviBackView = (RelativeLayout) findViewById(R.id.address_rlyo_navi_back);
        naviBackView.setOnClickListener(this);
        addButton = (TextView) findViewById(R.id.address_tv_add);
        addButton.setOnClickListener(this);
        noDataLayout = (LinearLayout) findViewById(R.id.address_lyo_nodata);
        addressListView = (ListView) findViewById(R.id.address_lv_addresses);
        app.applyItemLayout(navigateBar, 0);

        // The fallback applies only when the extra is missing: the signed-in user's id, or else 0.
        uid = getIntent().getIntExtra("uid", app.user != null ? app.user.id : 0);
        // The adapter starts empty, and refreshList later replaces its list wholesale.
        addressAdapter = new AddressPickAdapter(this, new LinkedList<ConsigneeAddress>(), R.layout.it_address_edit, new AddressListener(this));
        addressListView.setAdapter(addressAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate covers both the first display and the return from
        // AddressAddActivity, at the cost of one request per return.
        loadAddresses(0);
    }

    /**
     * retry goes to postAsync. On an empty reply the count read from response.httpCode is raised
     * by one and passed back here. Starting from 0, that gives up to three retries before the data
     * error toast.
     */
    public void loadAddresses(int retry) {
        String url = AppUtils.miniappUrl("/address_datas");
        setLoadingVisible(true);
        try {
            JSONObject params = new JSONObject();
            // Without a chosen region, region_id is sent as 0.
            params.put("region_id", app.region != null ? app.region.id : 0);
            params.put("uid", uid);
            app.apiClient.postAsync(url, params, this, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (null == response.body || response.body.isEmpty()) {
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadAddresses(++response.httpCode);
                        } else {
                            // After the last retry the spinner hides and the previously shown list
                            // stays on screen.
                            setLoadingVisible(false);
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }
                    // A nonzero result hides the spinner but keeps the old list; only success
                    // calls refreshList.
                    if (response.result != 0) {
                        setLoadingVisible(false);
                        showToastRes(R.string.api_param_error, Toast.LENGTH_LONG);
                        return;
                    }
                    LinkedList<ConsigneeAddress> list = new LinkedList<>();
                    // A missing datas array yields an empty list, which refreshList shows as the
                    // no-data panel.
                    JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                    for (int i = 0; datas != null && i < datas.length(); i++) {
                        list.add(new ConsigneeAddress(AppUtils.optJsonObjectAt(datas, i)));
                    }
                    refreshList(list);
                }
            });
        } catch (Exception e) {
            // An exception while building the request is only printed, and no retry follows.
            e.printStackTrace();
        }
    }

    public void refreshList(LinkedList<ConsigneeAddress> list) {
        setLoadingVisible(false);
        addressAdapter.items = list;
        addressAdapter.notifyDataSetChanged();
        // Example: 0 addresses show the no-data panel and hide the list, while 1 or more do the
        // reverse.
        noDataLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        addressListView.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the form in edit mode for addr.
     */
    public void modifyAddress(ConsigneeAddress addr) {
        // A null address is ignored rather than opening an empty form, which is the add button's
        // job.
        if (addr == null) return;
        Intent intent = new Intent(getApplicationContext(), AddressAddActivity.class);
        Bundle bundle = new Bundle();
        // The address travels as a Serializable under "address_data"; the add button opens the
        // same activity without this extra.
        bundle.putSerializable("address_data", addr);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.address_rlyo_navi_back:
                finish();
                break;
            case R.id.address_tv_add:
                startActivity(new Intent(getApplicationContext(), AddressAddActivity.class));
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
