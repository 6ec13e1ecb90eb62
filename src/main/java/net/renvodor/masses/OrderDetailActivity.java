/*
 * Shows one order passed in the launching Intent under "order". onCreate fills the address, fees,
 * summary text, date and a coloured state label, then asks the server for grade data on the
 * order's goods. The asynchronous callback matches each returned grade to an order item by groupId
 * and updates that item in place. It then builds or refreshes the goods adapter and stretches the
 * list to fit every row. The navigation-bar back view and the hardware back key both close the
 * screen.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.ui.OrderDetailListener;
import app.data.ApiResponse;
import app.data.Goods;
import app.data.Order;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.ui.adapter.SelectItemAdapter;

import net.renvodor.masses.widget.BirdListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Read from the Intent in onCreate and shared with the network callback, which updates the
     * Goods objects in its items list.
     */
    public Order     order;

    public RelativeLayout  navBackView;
    public LinearLayout    navigateBar;
    public TextView        stateView;
    public TextView        datetimeView;
    public TextView        expressFeeView;
    public TextView        processeFeeView;
    public TextView        addressView;
    public TextView        addressNameView;
    public TextView        addressPhoneView;
    public TextView        orderNumView;
    public TextView        msgView;
    public TextView        infoView;
    public BirdListView    goodsList;
    /**
     * Stays null until the first good grade response creates it; later responses reuse it and only
     * swap in the items.
     */
    public SelectItemAdapter goodsAdapter;


    @Override
    public void onClick(View v)
    {
        int id;

        id = v.getId();
        // Only the navigation back view is handled; clicks from any other view do nothing.
        if (id == R.id.order_detail_rlyo_navi_back)
        {
            finish();
        }
    }//end onClick(View v)

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The activity finishes on the key release, and the event still goes on to the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void setLoadingVisible(boolean visible)
    {
        LinearLayout.LayoutParams  params;
        int  top;

        if (visible)
        {
            params = (LinearLayout.LayoutParams)loadingContainer.getLayoutParams();
            if (params != null)
            {
                // Moves the loading container up by 60% of the screen height, so a 2000 px tall
                // screen gives a top margin of -1200. Margins are changed only when showing, so
                // hiding keeps whatever margin was last set.
                top = -(int)(app.displayMetrics.heightPixels * 0.6);
                params.setMargins(0, top, 0, 0);
                loadingContainer.setLayoutParams(params);
            }
        }
        super.setLoadingVisible(visible);
    }//end void setLoadingVisible(bool visible)

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Window          window;
        Intent          intent;
        String          text;
        // These defaults apply when order.flag matches no case below, so a flag of 7 shows the
        // not-paid text in green.
        int             stateTextId = R.string.order_flag_notpay;
        int             color = R.color.cr_green;

        super.onCreate(savedInstanceState);

        // app must be set before the views are bound, because applyItemLayout and later display
        // metrics reads go through it.
        app = (BirdApplication)getApplication();
        window = getWindow();
        // The status bar gets a transparent, app-drawn background and content is laid out behind
        // it. onWindowFocusChanged replaces these UI flags later.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_order_detail);

        intent = getIntent();
        // The extra must be present, since order.orderNum is read on the next line and every view
        // below reads order fields.
        order  = (Order)intent.getSerializableExtra("order");
        Log.e("OrderDetailActivity", "DataOrder num=" + order.orderNum);
        //set loading view

        loadingContainer = (RelativeLayout)findViewById(R.id.order_detail_rlyo_loading);
        loadingView = (AVLoadingIndicatorView)findViewById(R.id.order_detail_loading);

        navigateBar    = (LinearLayout)findViewById(R.id.order_detail_lyo_navigatebar);
        navBackView = (RelativeLayout)findViewById(R.id.order_detail_rlyo_navi_back);

        app.applyItemLayout(navigateBar,0);
        navBackView.setOnClickListener(this);

        expressFeeView      = (TextView)findViewById(R.id.order_detail_tv_express_fee);

        processeFeeView     = (TextView)findViewById(R.id.order_detail_tv_processe_fee);
        infoView            = (TextView)findViewById(R.id.order_detail_tv_info);
        msgView             = (TextView)findViewById(R.id.order_detail_tv_msg);

        orderNumView = (TextView)findViewById(R.id.order_detail_tv_order_num);

        stateView           = (TextView)findViewById(R.id.order_detail_tv_state);
        datetimeView        = (TextView)findViewById(R.id.order_detail_tv_datetime);

        addressNameView     = (TextView)findViewById(R.id.order_detail_tv_address_name);
        addressPhoneView    = (TextView)findViewById(R.id.order_detail_tv_address_sphone);
        addressView         = (TextView)findViewById(R.id.order_detail_tv_address);

        goodsList = (BirdListView)findViewById(R.id.order_detail_blv_goods);
        addressNameView.setText(order.consignee);
        addressPhoneView.setText(order.phone);
        addressView.setText(order.address);
        expressFeeView.setText(AppUtils.formatPrice(order.expressFee));
        processeFeeView.setText(AppUtils.formatPrice(order.processeFee));
        text = getResources().getString(R.string.order_pay_info);
        // Fills the template's placeholders: {{n}} with the item count (0 when items is null), and
        // {{t}} and {{m}} with the formatted total and paid fees. An order of 3 items puts "3"
        // where {{n}} was.
        text = text.replace("{{n}}", String.valueOf(order.items != null ? order.items.size() : 0));
        text = text.replace("{{t}}", AppUtils.formatPrice(order.totalFee));
        text = text.replace("{{m}}", AppUtils.formatPrice(order.payFee));
        infoView.setText(text);
        msgView.setText(order.message);

        orderNumView.setText(order.orderNum);


        text = getResources().getString(R.string.landlord_tf);
        // The order's dateTime is inserted into the landlord_tf template string by
        // AppUtils.formatDateTemplate.
        text = AppUtils.formatDateTemplate(text, order.dateTime);
        datetimeView.setText(text);

        // Maps the order flag to a label and colour resource. Flags 0, 1 and 2 are green, 3 and 6
        // are gray, and 4 and 5 are red.
        switch (order.flag)
        {
            case 0:
                stateTextId = R.string.order_flag_notpay;
                color = R.color.cr_green;
                break;
            case 1:
                stateTextId = R.string.order_flag_confirm;
                color = R.color.cr_green;
                // A positive fellowId refines the confirmed label. A fellowFlag of 0 or less shows
                // it as in progress, and 2 shows failure. Any other value keeps the confirmed
                // text, so fellowId 5 with fellowFlag 1 stays confirmed.
                if (order.fellowId > 0)
                {
                    if (order.fellowFlag <= 0)
                        stateTextId = R.string.order_flag_fellowing;
                    else if (order.fellowFlag == 2)
                        stateTextId = R.string.order_flag_fellow_fail;
                }
                break;
            case 3:
                stateTextId = R.string.order_flag_finish;
                color = R.color.cr_gray;
                break;
            case 2:
                stateTextId = R.string.order_flag_commend;
                color = R.color.cr_green;
                break;
            case 6:
                stateTextId = R.string.order_flag_refund;
                color = R.color.cr_gray;
                break;
            case 4:
                stateTextId = R.string.order_flag_timeout;
                color = R.color.cr_red;
                break;
            case 5:
                stateTextId = R.string.order_flag_cancel;
                color = R.color.cr_red;
                break;
        }//end switch (order.flag)

        // color changes meaning here, from a color resource id to the resolved color value.
        color = getResources().getColor(color);
        // color already holds the resolved colour value here, not the resource id.
        text = getResources().getString(stateTextId);
        stateView.setText(text);
        stateView.setTextColor(color);

        //load goods grade data
        loadGoodsGrades(0);

    }//end void onCreate(Bundle savedInstanceState)

    /**
     * Only delegates to the superclass; no order state is saved or restored here.
     */
    @Override
    public void onRestoreInstanceState(Bundle state, PersistableBundle persistentState)
    {
        super.onRestoreInstanceState(state, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Window  window;

        super.onWindowFocusChanged(hasFocus);
        // Each time focus returns, the navigation bar is hidden again. Immersive sticky mode lets
        // a swipe show the bars only for a moment.
        if (hasFocus)
        {
            window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Sends one grade request for all order items and returns how many group ids were sent. It
     * returns 0 when there are no items or the request setup throws. The call is asynchronous, so
     * the return value says nothing about whether the request succeeded. retryTimes is passed
     * through to postAsync.
     */
    public int loadGoodsGrades(final int retryTimes)
    {
        JSONArray groupIds;
        Goods     item;
        String    url;
        JSONObject params;

        if (order == null || order.items == null || order.items.size() < 1)
            return 0;

        groupIds = new JSONArray();
        for (int i = 0; i < order.items.size(); i++)
        {
            item = order.items.get(i);
            Log.e("OrderDetail", "goods icon=" + item.thumbnail);
            // One id is added per item, so repeated groupIds are sent more than once.
            groupIds.put(item.groupId);
        }//end for
        if (groupIds.length() < 1)
            return 0;

        // The loading indicator stays up until the callback hides it. The retry path leaves it
        // visible while the next attempt runs.
        setLoadingVisible(true);
        url = "/goods_grade_datas";
        url = AppUtils.regionUrl(url);
        try
        {
            params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("flag", -1);
            params.put("ics", groupIds);
            Log.e("OrderDetail", "param=" + params.toString());

            app.apiClient.postAsync(url, params, this, retryTimes, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(final ApiResponse response)
                {
                    String    body;
                    Goods     goods;
                    JSONArray grades;
                    JSONObject grade;
                    int       id, index;

                    body = response.body;
                    if (body == null || body.isEmpty())
                    {
                        // An empty body counts as a failure. response.httpCode is incremented and
                        // reused as the next retryTimes, so a code of 0 retries with 1. Retrying
                        // continues until the code reaches 64, then an error toast is shown and
                        // the indicator is hidden.
                        if (response.httpCode < 64)
                        {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadGoodsGrades(++response.httpCode);
                        }//end if (response.httpCode < 64)
                        else
                        {
                            setLoadingVisible(false);
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }

                    grades = AppUtils.optJsonArray(response.json, "datas");
                    // A missing or empty "datas" array is treated as a server error. The goods
                    // list is then left unbuilt.
                    if (grades == null || grades.length() < 1)
                    {
                        setLoadingVisible(false);
                        showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        return;
                    }
                    for (int i = 0; i < grades.length(); i++)
                    {
                        grade = AppUtils.optJsonObjectAt(grades, i);
                        id = AppUtils.optInt(grade, "id");

                        // find the position of the goods with this id, -1 if none
                        index = -1;
                        // Linear search that stops at the first match. When several items share a
                        // groupId, only the first of them receives the grade.
                        for (int k = 0; order != null && order.items != null && k < order.items.size(); k++)
                        {
                            if (order.items.get(k).groupId == id)
                            {
                                index = k;
                                break;
                            }
                        }

                        if (index >= 0)
                        {
                            goods = order.items.get(index);
                            // parseUnit updates the matched Goods from the grade object using the
                            // application's goodsUnits. Grades whose id matches no item are only
                            // logged.
                            goods.parseUnit(grade, app.goodsUnits);
                            order.items.set(index, goods);
                        }//end if (index >= 0)
                        else
                            Log.e("OrderDetail", "grade error, rcggid=" + id);
                    }//end for

                    // Reached once every grade has been applied; the list is then shown with the
                    // updated items.
                    setLoadingVisible(false);
                    if (goodsAdapter != null)
                    {
                        goodsAdapter.items = order.items;
                        goodsAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // The adapter gets the activity's own items list, so later in-place
                        // updates to those Goods are visible to it.
                        goodsAdapter = new SelectItemAdapter(OrderDetailActivity.this, order.items, R.layout.it_goods_order, new OrderDetailListener(OrderDetailActivity.this));
                        goodsList.setAdapter(goodsAdapter);
                    }

                    goodsAdapter.getCount();
                    DisplayMetrics dm = app.displayMetrics;
                    ViewGroup.LayoutParams layoutParams;
                    layoutParams = goodsList.getLayoutParams();
                    if (layoutParams != null)
                    {
                        // The height is fixed at 253 dp per item, so every row is shown without
                        // the list scrolling itself. For example, 3 items at density 2.0 give 3 ×
                        // 253 × 2.0 = 1518 px.
                        layoutParams.height = ( int )( order.items.size() * 253 * dm.density );
                        goodsList.setLayoutParams(layoutParams);
                    }
                }
            });
            // Returns as soon as the request is queued, before any response arrives.
            return groupIds.length();
        }
        catch (Exception e)
        {
            // Failures while building the JSON parameters or queuing the request are printed. The
            // method then falls through to return 0.
            e.printStackTrace();
        }
        return 0;
    }

}
