/*
 * Lets a member send a suggestion and see their earlier ones. onCreate wires five tag toggles, a
 * 200-character text box and the submit button, then loads the history from /suggest_datas.
 * submitSuggest sends the text and the selected tag indexes to /suggest_add. Both requests retry
 * on an empty reply by calling their own method with a higher count. submitting stops a second tap
 * from sending again while a send is still running.
 */
package net.renvodor.masses;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.data.ApiResponse;
import app.data.Complaint;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.ui.FinishDelayThread;
import app.ui.adapter.SuggestAdapter;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggestion/complaint form (tags quality, service, expensive, express, other and a text) above
 * the member's earlier ones with the replies. A saved suggestion closes the screen after 2 s.
 */
public class SuggestActivity extends BaseActivity implements View.OnClickListener {

    public LinearLayout navigateBar;
    public RelativeLayout naviBackView;
    /**
     * The array index fixes each tag's code, 0 to 4, so reordering the assignments below changes
     * what the server receives.
     */
    public TextView[] tagViews = {null, null, null, null, null};
    public EditText contentInput;
    public TextView submitButton;
    public ListView suggestListView;
    public SuggestAdapter suggestAdapter;
    public LinearLayout noDataLayout;
    public int uid = 0;
    /**
     * Set from the first send until a failure. After success it stays set while the screen closes,
     * so further taps are ignored.
     */
    public boolean submitting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_suggest);

        loadingContainer = (RelativeLayout) findViewById(R.id.suggest_rlyo_loading);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.suggest_loading);
        navigateBar = (LinearLayout) findViewById(R.id.suggest_lyo_navigatebar);
        naviBackView = (RelativeLayout) findViewById(R.id.suggest_rlyo_navi_back);
        naviBackView.setOnClickListener(this);
        // Tag i is sent as the digit i in the types list, as SuggestAdapter reads it back.
        tagViews[0] = (TextView) findViewById(R.id.suggest_tv_tag_quality);
        tagViews[1] = (TextView) findViewById(R.id.suggest_tv_tag_service);
        tagViews[2] = (TextView) findViewById(R.id.suggest_tv_tag_expensive);
        tagViews[3] = (TextView) findViewById(R.id.suggest_tv_tag_express);
        tagViews[4] = (TextView) findViewById(R.id.suggest_tv_tag_other);
        // The tags share this activity's click listener, and onClick treats any view it does not
        // otherwise know as a tag.
        for (TextView tag : tagViews) {
            tag.setOnClickListener(this);
        }
        contentInput = (EditText) findViewById(R.id.suggest_et_content);
        // Typing is capped at 200 characters, and the trimmed text is what gets sent.
        contentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        submitButton = (TextView) findViewById(R.id.suggest_tv_submit);
        submitButton.setOnClickListener(this);
        noDataLayout = (LinearLayout) findViewById(R.id.suggest_lyo_nodata);
        suggestListView = (ListView) findViewById(R.id.suggest_lv_datas);
        app.applyItemLayout(navigateBar, 0);

        // The fallback applies only when the extra is missing: the signed-in user's id, or else 0.
        uid = getIntent().getIntExtra("uid", app.user != null ? app.user.id : 0);
        suggestAdapter = new SuggestAdapter(this, new LinkedList<Complaint>(), R.layout.it_suggest);
        suggestListView.setAdapter(suggestAdapter);
        // History loads only once, here, with no reload on resume.
        loadSuggests(0);
    }

    /**
     * Retries work as in AddressActivity: the count from response.httpCode goes up by one each
     * time, and from 0 that allows three retries before giving up.
     */
    public void loadSuggests(int retry) {
        String url = AppUtils.miniappUrl("/suggest_datas");
        setLoadingVisible(true);
        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region != null ? app.region.id : 0);
            params.put("uid", uid);
            app.apiClient.postAsync(url, params, this, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (null == response.body || response.body.isEmpty()) {
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadSuggests(++response.httpCode);
                        } else {
                            // After the last retry an empty list is shown, so the no-data panel
                            // appears together with the error toast.
                            refreshList(new LinkedList<Complaint>());
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }
                    // result is not checked here, so any non-empty reply is parsed, and a missing
                    // datas array gives an empty list.
                    LinkedList<Complaint> list = new LinkedList<>();
                    JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                    for (int i = 0; datas != null && i < datas.length(); i++) {
                        list.add(new Complaint(AppUtils.optJsonObjectAt(datas, i)));
                    }
                    refreshList(list);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshList(LinkedList<Complaint> list) {
        setLoadingVisible(false);
        suggestAdapter.items = list;
        suggestAdapter.notifyDataSetChanged();
        noDataLayout.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        suggestListView.setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The text is required; the tags are optional. types is the CSV of the selected tag indexes.
     */
    public void submitSuggest(int retry) {
        // Text of only spaces counts as empty after trim: "  " shows the hint and sends nothing.
        String content = contentInput.getText().toString().trim();
        if (content.length() < 1) {
            showToastRes(R.string.suggest_content_hint, Toast.LENGTH_SHORT);
            return;
        }
        // Example: quality and express selected give types "0,3"; with none selected it is an
        // empty string.
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < tagViews.length; i++) {
            if (tagViews[i].isSelected()) {
                if (types.length() > 0) types.append(",");
                types.append(i);
            }
        }
        // This check comes after validation, so an empty text shows the hint even while a send is
        // running. Retries, with retry above 0, pass the guard because submitting is still set
        // from the first attempt.
        if (retry == 0 && submitting) return;
        submitting = true;
        String url = AppUtils.miniappUrl("/suggest_add");
        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region != null ? app.region.id : 0);
            params.put("uid", uid);
            params.put("types", types.toString());
            params.put("content", content);
            app.apiClient.postAsync(url, params, this, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (null == response.body || response.body.isEmpty()) {
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            submitSuggest(++response.httpCode);
                        } else {
                            // Clearing the flag on every failure path lets the user press submit
                            // again.
                            submitting = false;
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }
                    if (response.result == 0) {
                        showToastRes(R.string.suggest_ok, Toast.LENGTH_LONG);
                        // FinishDelayThread closes the screen later, and submitting stays set
                        // until then.
                        new FinishDelayThread(SuggestActivity.this).start();
                    } else {
                        submitting = false;
                        // The failure toast ends with the server code; for result 7 it reads the
                        // server_save_fail text followed by ":7".
                        showToastText(getResources().getString(R.string.server_save_fail) + ":" + response.result, Toast.LENGTH_LONG);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the request clears the flag so the button works again.
            submitting = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.suggest_rlyo_navi_back:
                finish();
                break;
            case R.id.suggest_tv_submit:
                submitSuggest(0);
                break;
            default:
                // One of the tags: each tap flips it.
                view.setSelected(!view.isSelected());
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity itself, and super.onKeyUp still runs afterwards.
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
}
