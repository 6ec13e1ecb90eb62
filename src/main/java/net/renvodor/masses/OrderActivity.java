/*
 * Shows the signed-in user's orders under four tabs. It loads them page by page from the trade
 * API, then fetches each page's goods in a second request and attaches them to their orders before
 * the list is drawn. A tab choice flows through selectFlag into loadOrders, whose response fills
 * the shared orders list, sets each unpaid order's remaining pay time and hands the order ids to
 * onOrdersLoaded, which either redraws at once or calls loadOrderGoods. Payment runs startPay,
 * then onPayResult, then checkPay, whose PayCheckCallback polls until the server confirms and the
 * goods are unlocked. Static helpers that take the activity let separate callback classes send
 * these requests again, and the rows, the adapter and those callbacks all read and change the same
 * orders list by index.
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

import app.ui.DeleteOrderClickListener;
import app.ui.NoOpClickListener;
import app.ui.OrderClickListener;
import app.ui.OrderCommentCallback;
import app.ui.OrderCancelListener;
import app.ui.OrderDialogListener;
import app.ui.OrderPaymentCallback;
import app.ui.OrderRetryCallback;
import app.ui.OrderReceiveClickListener;
import app.ui.OrderDeleteRetryCallback;
import app.ui.OrderStatusRetry;
import app.ui.OrderGoodsLoadCallback;
import app.ui.OrderUnlockRetry;
import app.ui.adapter.OrderAdapter;
import app.data.ApiResponse;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Order;
import app.adapter.holder.OrderViewHolder;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.CommentPopup;
import app.popup.ExpresserPopup;
import app.popup.NavigationPopup;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单列表界面
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate; the lifecycle overrides forward resume, pause, destroy and state saving
     * to its mapView, so it must be set before any of them run.
     */
    public ExpresserPopup expresserPopup;

    /**
     * Shared by the adapter, the countdown and the callbacks, which index it by row position; a
     * page-1 load clears it and later pages append to it.
     */
    public LinkedList<Order> orders; //订单列表
    public LinearLayout navigateBar; //导航条
    /**
     * Values 0 to 3 match the tabs; starting at -1 means the first selectFlag call with any tab
     * value is never skipped as a repeat.
     */
    public int currentFlag = -1;  //当前订单类型
    public int currentPage = 1;   //订单类型页码
    /**
     * Counts the order requests sent; an answer to any but the latest is dropped.
     */
    public int loadCount = 0;
    /**
     * Sent as page_count with each order request.
     */
    public int pageCount = 16;    //每一页显示的订单数量

    public RelativeLayout backButtonLayout; //返回按钮
    public TextView notPayTab; //待付款
    public TextView confirmTab;//未确认
    public TextView commentTab;//未评论
    public TextView allTab;    //我的订单
    public BirdListView ordersList;//订单列表
    public LinearLayout noDataLayout; //空布局
    public LinearLayout contentLayout;//订单列表布局
    public OrderAdapter ordersAdapter;//列表适配器
    public CommentPopup commentForm; //评论界面
    public NavigationPopup navigationPopup;
    /**
     * Reset to 0 when payment reports success and raised by PayCheckCallback for each
     * still-pending answer; at 60 the polling stops with a timeout toast.
     */
    public int payCheckCount = 0; //支付检查次数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window draws the system bar background itself in a transparent colour instead of
        // using a translucent status bar, so the layout shows through it.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags ( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        window.setStatusBarColor ( Color.TRANSPARENT );
        // 内容延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_order);
        // Built with the saved state here so that the lifecycle overrides below always find its
        // map view.
        expresserPopup = new ExpresserPopup(this, savedInstanceState);

        //获取传递参数，当前订单标识flag
        int flag = getIntent().getIntExtra("type", 0);
        Log.e("OrderActivity", "type=" + flag);
        //绑定主要控件
        loadingContainer = findViewById(R.id.order_rlyo_loading);
        loadingView = findViewById(R.id.order_loading);
        navigateBar = findViewById(R.id.order_lyo_navigatebar);
        backButtonLayout = findViewById(R.id.order_rlyo_navi_back);
        noDataLayout = findViewById(R.id.order_lyo_nodata);
        contentLayout = findViewById(R.id.order_lyo_content);

        //设置导航栏返回按钮
        app = (BirdApplication) getApplication();
        app.applyItemLayout(navigateBar, 0);
        backButtonLayout.setOnClickListener(this);

        //绑定标签页、设置点击事件
        notPayTab = findViewById(R.id.order_tv_flag_notpay);
        confirmTab = findViewById(R.id.order_tv_flag_confirm);
        commentTab = findViewById(R.id.order_tv_flag_commend);
        allTab = findViewById(R.id.order_tv_flag_all);
        notPayTab.setOnClickListener(this);
        confirmTab.setOnClickListener(this);
        commentTab.setOnClickListener(this);
        allTab.setOnClickListener(this);


        //初始化订单列表
        ordersList = findViewById(R.id.order_blv_orders);
        // Called last, after every tab and layout it touches is bound, because it starts the first
        // load.
        selectFlag(flag);

        //记录当前界面
        app.currentActivity = this;
    }

    /**
     * 显示或隐藏加载动画，显示时将加载布局上移屏幕高度的60%
     *
     * @param visible 显示，隐藏标识
     */
    @Override
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            // The cast requires loadingContainer's parent to be a LinearLayout. With a display
            // 2000 pixels high, y is 1200 and the container gets a -1200 top margin; hiding leaves
            // the margin as it is.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loadingContainer.getLayoutParams();
            int displayHeight = app.displayMetrics.heightPixels;
            int y = (int) (displayHeight * 0.6d);
            layoutParams.setMargins(0, -y, 0, 0);
            loadingContainer.setLayoutParams(layoutParams);
        }
        super.setLoadingVisible(visible);
    }

    /**
     * 请求网络获取订单列表
     *
     * @param page  用户页码
     * @param retry 尝试标识
     */
    public void loadOrders(final int page, final int retry) {
        //检查订单列表
        if (orders == null) {
            orders = new LinkedList<>();
        }
        //如果当前订单列表状态[未付款、待确认、待收货、待评论]切换，订单重置，加载新数据
        if (page <= 1 && orders.size() > 0) {
            orders.clear();
        }
        // With page 1 the list is already cleared at this point, so a missing user leaves it empty
        // and opens the login screen without sending a request.
        if (app.user == null) {
            goToLogin();
            return;
        }
        String apiUrl = AppUtils.tradeUrl("/order_datas");
        int flag = currentFlag;//当前订单类型[未付款、待确认、待收货、待评论]
        // Tab 3 and any higher value go to the server as -1; flags 0, 1 and 2 are sent unchanged.
        if (currentFlag >= 3) {
            flag = -1;//全部
        }
        setLoadingVisible(true);
        try {
            JSONObject post = new JSONObject();
            post.put("region_id", app.region.id);
            post.put("uid", app.user.id);
            post.put("page", page);
            post.put("page_count", pageCount);
            post.put("fellow", 1);
            post.put("flag", flag);
            // Captured per request so the callback can compare it with loadCount when the answer
            // arrives.
            final int load = ++loadCount;
            app.apiClient.postAsync(apiUrl, post, this, retry, new HttpUtils.ResultCallback() {

                @Override
                public void onResult(ApiResponse response) {
                    if (load != loadCount) {
                        return; // answers a request since replaced, for a tab left or chosen again
                    }
                    if (response.body == null || response.body.isEmpty()) {
                        // The response's httpCode serves as the attempt count: while it is below 3
                        // the same page is requested again with it raised by one; otherwise the
                        // list is redrawn from whatever orders holds and an error toast is shown.
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadOrders(page, ++response.httpCode);//重新请求
                        } else {
                            onOrdersLoaded(OrderActivity.this, null);
                            showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }
                    JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
                    int timestamp = AppUtils.optInt(response.json, "timestamp");
                    int timeout = AppUtils.optInt(response.json, "timeout");
                    Log.e("OrderActivity", "order datas len=" + (datas != null ? datas.length() : 0));
                    JSONArray ids = null;
                    // ids collects every parsed order id for the follow-up goods request; it stays
                    // null for an empty page, so onOrdersLoaded only redraws.
                    if (datas != null && datas.length() > 0) {
                        //加载订单商品数据
                        ids = new JSONArray();
                        for (int i = 0; i < datas.length(); i++) {
                            //解析Json对象为Order实体类
                            JSONObject item = AppUtils.optJsonObjectAt(datas, i);
                            Order order = new Order(item);

                            //初始化订单商品
                            ids.put(order.id);
                            order.remainSeconds = 0;//待支付剩余秒数

                            //根据服务器时间-订单有效期，已经过期订单不再执行倒数计算
                            if (order.flag <= 0) {
                                if (timestamp > 0 && timeout > 0) {
                                    order.remainSeconds = order.dateTime + timeout - timestamp;
                                    if (order.remainSeconds <= 6) {//剩余不超过6秒视为已取消
                                        order.flag = 4;
                                        order.remainSeconds = 0;
                                    }
                                } else {
                                    order.flag = 4;
                                }
                            }
                            // Every parsed order is appended, including those just moved to flag
                            // 4.
                            orders.add(order);//添加到列表
                        }
                    }
                    //刷新列表
                    onOrdersLoaded(OrderActivity.this, ids);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 加载订单中的商品列表
     *
     * @param orderIds 订单Id
     * @param retry    尝试标识
     * @param callback 加载结果回调
     */
    public final void loadOrderGoods(JSONArray orderIds, int retry, AppUtils.ResultCallback callback) {
        //获取订单商品
        String apiUrl = AppUtils.tradeUrl("/order_goods_datas");
        setLoadingVisible(true);
        try {
            JSONObject post = new JSONObject();
            post.put("region_id", app.region.id);
            post.put("order_id", orderIds);
            app.apiClient.postAsync(apiUrl, post, this, retry, new HttpUtils.ResultCallback() {

                @Override
                public void onResult(ApiResponse response) {
                    // Same attempt scheme as loadOrders: below 3 the request is sent again through
                    // retryOrderGoods; after that the callback gets code 44 and no data.
                    if (response.body == null || response.body.isEmpty()) {
                        if (response.httpCode < 3) {
                            showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
                            retryOrderGoods(OrderActivity.this, orderIds, ++response.httpCode, callback);//重新请求
                        } else {
                            if (callback != null) {
                                callback.onResult(44, null, null);
                            }
                        }
                        return;
                    }
                    JSONArray goodsArray = AppUtils.optJsonArray(response.json, "datas");
                    if (callback != null) {
                        // Code 0 only when datas is a non-empty array; an empty or missing array
                        // also yields 44.
                        callback.onResult(goodsArray != null && goodsArray.length() > 0 ? 0 : 44, goodsArray, null);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重新加载订单中的商品列表
     */
    public static void retryOrderGoods(OrderActivity activity, JSONArray orderIds, int retry, AppUtils.ResultCallback callback) {
        activity.loadOrderGoods(orderIds, retry, callback);
    }

    /**
     * 订单加载回调，加载完商品后，刷新设置
     * 不为空的订单加载商品
     *
     * @param activity   订单界面
     * @param orderItems 订单Id列表
     */
    public static void onOrdersLoaded(final OrderActivity activity, JSONArray orderItems) {
        //检查订单
        if (activity.orders == null) {
            activity.orders = new LinkedList<>();
        }

        //更新UI
        int count = activity.orders.size();
        activity.noDataLayout.setVisibility(count > 0 ? View.GONE : View.VISIBLE);//无数据布局
        activity.contentLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);//填充布局

        //预加载订单商品
        if (orderItems == null || orderItems.length() < 1) {
            activity.refreshList();//无订单直接刷新列表
        } else {
            activity.loadOrderGoods(orderItems, 0, new OrderGoodsLoadCallback(activity, activity));
        }

    }

    /**
     * 刷新订单列表
     */
    public final void refreshList() {
        setLoadingVisible(false);
        // The adapter is created once with an OrderItemListener; later calls only point its items
        // at orders and notify it.
        if (ordersAdapter != null) {
            ordersAdapter.items = orders;
            ordersAdapter.notifyDataSetChanged();
        } else {
            ordersAdapter = new OrderAdapter(this,
                    orders,
                    R.layout.it_order,
                    new OrderItemListener(this));
            ordersList.setAdapter(ordersAdapter);
        }

        ordersAdapter.getCount();

        //每个订单按253dp计算列表高度
        int itemSize = orders.size();
        DisplayMetrics dm = this.app.displayMetrics;
        ViewGroup.LayoutParams layoutParams = ordersList.getLayoutParams();
        layoutParams.height = (int) (253 * itemSize * dm.density);
        ordersList.setLayoutParams(layoutParams);

        int count = orders.size();
        noDataLayout.setVisibility(count > 0 ? View.GONE : View.VISIBLE);//无数据布局
        contentLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);//填充布局
    }

    /**
     * 倒计时扫描列表，返回待支付订单数量
     *
     * @param countdown - 为true时待支付订单剩余时间减一秒并刷新显示，到时的订单改为取消状态
     * @return - 返回待支付订单数量
     */
    public final int countPendingPayments(boolean countdown) {
        int count = 0;
        // Only rows currently attached to the list view are scanned, each mapped back to its order
        // through the holder's position, so orders without a row are neither counted nor counted
        // down.
        int size = ordersList.getChildCount();
        for (int j = 0; orders != null && orders.size() > 0 && j < size; j++) {
            View view = ordersList.getChildAt(j);

            OrderViewHolder viewHolder = (OrderViewHolder) view.getTag();
            // Rows without an OrderViewHolder tag, and null entries in orders, are skipped.
            if (viewHolder == null) {
                continue;
            }

            Order order = orders.get(viewHolder.position);
            if (order == null) {
                continue;
            }

            // count includes every flag-0 order visited, even one that this same pass moves to
            // flag 4.
            if (order.flag == 0) {
                count++;
                if (!countdown) {
                    continue;
                }

                // Each countdown pass takes exactly one second off, whatever time has passed since
                // the last one.
                order.remainSeconds--;
                boolean visible = (order.flag == 0 && order.remainSeconds > 0);
                viewHolder.timeLeftLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                viewHolder.flagText.setVisibility(visible ? View.VISIBLE : View.GONE);

                if (visible) {
                    int seconds = order.remainSeconds;
                    // Example: 3725 seconds give hour 1, minute (3725 − 3600) / 60 = 2 and second
                    // 3725 % 60 = 5, each shown through padTwoDigits.
                    int hour = seconds / 3600;
                    int minute = (seconds - hour * 3600) / 60;
                    int second = seconds % 60;

                    viewHolder.hourText.setText(AppUtils.padTwoDigits(hour));
                    viewHolder.minuteText.setText(AppUtils.padTwoDigits(minute));
                    viewHolder.secondText.setText(AppUtils.padTwoDigits(second));
                }
                // An order that runs out becomes flag 4 in both the adapter's items and orders,
                // and the adapter is notified so its row redraws.
                if (order.remainSeconds <= 0) {
                    order.flag = 4;
                    ordersAdapter.items.set(viewHolder.position, order);
                    ordersAdapter.notifyDataSetChanged();
                }

                orders.set(viewHolder.position, order);
            }
        }

        return count;
    }

    /**
     * 执行一次倒计时刷新
     */
    public static int updatePendingCountdown(OrderActivity activity, boolean countdown) {
        return activity.countPendingPayments(countdown);
    }

    /**
     * 存在待支付订单时，在UI线程刷新倒计时
     */
    @Override
    public void initData() {
        try {
            // The first scan only counts, leaving the timers alone; when any flag-0 order is on
            // screen, a second scan with countdown true is posted to the UI thread, so each
            // initData call lowers their remaining time by one second.
            int count = countPendingPayments(false);
            if (count > 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updatePendingCountdown(OrderActivity.this, true);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 初始化点击事件
     *
     * @param v 被点击UI控件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each tab passes its flag 0 to 3 to selectFlag, which ignores a tap on the tab already
        // selected.
        switch (id) {
            case R.id.order_rlyo_navi_back: //返回！
                this.finish();
                return;
            case R.id.order_tv_flag_notpay: //待付款
                selectFlag(0);
                return;
            case R.id.order_tv_flag_confirm: //待确认
                selectFlag(1);
                return;
            case R.id.order_tv_flag_commend: //待评论
                selectFlag(2);
                return;
            case R.id.order_tv_flag_all: //我的订单
                selectFlag(3);
                return;
            default:
        }
    }

    /**
     * 选择标识
     *
     * @param flag 订单标识
     */
    public final void selectFlag(int flag) {
        // Repeating the current flag does nothing, so tapping the active tab does not reload.
        // Otherwise the highlight, currentFlag and currentPage are updated before page 1 is
        // requested, because loadOrders reads currentFlag.
        if (currentFlag == flag) {
            return;
        }
        notPayTab.setSelected(flag == 0);
        confirmTab.setSelected(flag == 1);
        commentTab.setSelected(flag == 2);
        allTab.setSelected(flag == 3);
        currentFlag = flag;
        currentPage = 1;
        loadOrders(1, 0);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the activity and the event is still passed on to super.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 跳转登录
     */
    public final void goToLogin() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // Reapplied on every focus gain so the navigation bar stays hidden in sticky immersive
            // mode while the layout keeps its stable size.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the app's current one again each time it returns, then
        // resumes the popup's map view.
        app.currentActivity = this;
        expresserPopup.mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view follows this activity's destroy, pause and save-state calls one for one.
        expresserPopup.mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        expresserPopup.mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        expresserPopup.mapView.onSaveInstanceState(outState);
    }

    /**
     * 更新优惠券状态信息
     *
     * @param retry    尝试标识
     * @param couponId 优惠券ID
     */
    public final void updateCoupon(int retry, final int couponId) {
        // Without a user nothing is sent and the login screen opens.
        if (app.user == null) {
            goToLogin();
            return;
        }
        String apiUrl = AppUtils.miniappUrl("/coupon_update");
        try {
            JSONObject post = new JSONObject();
            post.put("region_id", app.region.id);
            post.put("uid", app.user.id);
            post.put("coupon_id", couponId);
            //1:表示使用了优惠券，修改优惠券状态
            post.put("flag", 1);
            app.apiClient.postAsync(apiUrl, post, this, retry,
                    //回调函数
                    new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            // Only an empty body is acted on, sending again while httpCode is
                            // below 3; a non-empty answer and a final failure are not shown to the
                            // user.
                            if (response.body == null || response.body.isEmpty()) {
                                if (response.httpCode < 3) {
                                    updateCouponWrapper(OrderActivity.this, ++response.httpCode, couponId);
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重新更新优惠券状态
     */
    public static void updateCouponWrapper(OrderActivity activity, int retry, int couponId) {
        activity.updateCoupon(retry, couponId);
    }

    /**
     * 订单支付预下单
     *
     * @param activity       订单界面
     * @param order          订单
     * @param retry          尝试标识
     * @param resultCallback 支付结果回调
     */
    public static void startPay(final OrderActivity activity, final Order order, int retry, AppUtils.ResultCallback resultCallback) {
        // Without a user the payment is not started and the login screen opens.
        if (activity.app.user == null) {
            activity.goToLogin();
            return;
        }
        String apiUrl = AppUtils.tradeUrl("/order_payment");
        try {
            JSONObject post = new JSONObject();
            post.put("appid", "WECHAT_APP_ID");//小程序ID
            post.put("openid", "");    //微信授权ID
            post.put("region_id", activity.app.region.id);
            post.put("uid", activity.app.user.id);
            post.put("total_fee", order.totalFee);
            post.put("pay_fee", order.payFee);
            post.put("order_num", order.orderNum);//订单编号

            // The answer goes to OrderPaymentCallback, which receives the order and
            // resultCallback.
            activity.app.apiClient.postAsync(apiUrl, post, activity, retry,
                    //回调函数
                    new OrderPaymentCallback(activity, order, resultCallback));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理支付回调
     *
     * @param orderActivity 订单Activity
     * @param order       订单
     * @param payCode     微信支付返回码
     * @param index       订单在列表的位置
     */
    public static void onPayResult(OrderActivity orderActivity, final Order order, int payCode, final int index) {
        // -4, -2 and -1 each hide the loading view with their own toast; 0 starts confirmation;
        // any other code falls through to the generic payment failure toast below the switch.
        switch (payCode) {
            case -4://用户拒绝授权支付
                orderActivity.showToastAndHideLoading(R.string.wpay_fail_deny);
                return;
            case -2: //取消支付
                orderActivity.showToastAndHideLoading(R.string.wpay_fail_user_ccanel);
                return;
            case -1:
                orderActivity.showToastAndHideLoading(R.string.wpay_fail_type);
                return;
            case 0: //支付成功
                // The poll counter restarts for this payment, the coupon, if the order has one, is
                // marked used by a separate request, and the server is asked whether the payment
                // is recorded.
                orderActivity.payCheckCount = 0;
                if (order.couponId > 0) {//更新优惠券
                    orderActivity.updateCoupon(0, order.couponId);
                }
                //查询支付结果
                orderActivity.checkPay(order, 0, index);//检查支付状态
                return;
            default:
                break;
        }
        orderActivity.showToastAndHideLoading(R.string.wpay_fail);
    }

    /**
     * 提示错误并隐藏加载条
     * @param messageId 资源文件提示Id
     */
    public final void showToastAndHideLoading(int messageId) {
        setLoadingVisible(false);
        // messageId 0 or below only hides the loading view.
        if(messageId>0){
            showToastRes(messageId, Toast.LENGTH_LONG);
        }
    }

    /**
     * 显示支付错误
     * @param orderActivity 订单
     * @param payError      支付错误类型
     * @param errorId       显示错误资源Id
     * @param tipTime       提示时间，单位毫秒
     */
    public static void showPayError(OrderActivity orderActivity, int payError, int errorId, int tipTime) {
        orderActivity.showToastAndHideLoading(errorId);
    }

    /**
     * 查询支付状态
     *
     * @param order 订单
     * @param retry 重试标识
     * @param index 订单在列表的位置
     */
    public final void checkPay(Order order, int retry, int index) {
        if (this.app.user == null) {
            goToLogin();
            return;
        }

        String apiUrl = AppUtils.tradeUrl("/order_pay_check");
        try {
            JSONObject post = new JSONObject();
            post.put("region_id", this.app.region.id);
            post.put("uid", this.app.user.id);
            post.put("order_id", order.id);
            // Each answer goes to a new PayCheckCallback holding the order and its list index,
            // which may send again, poll again or unlock the goods.
            this.app.apiClient.postAsync(apiUrl, post, this, retry, new PayCheckCallback(this, order, index));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重新查询支付状态
     */
    public static void retryPayCheck(OrderActivity activity, Order order, int retry, int index) {
        activity.checkPay(order, retry, index);
    }

    /**
     * 解锁订单商品
     *
     * @param order    订单
     * @param retry    重试次数
     * @param callback 解锁订单商品回调
     */
    public final void unlockGoods(final Order order, int retry, AppUtils.ResultCallback callback) {
        // Sent to the region API with optype 1 and the order's own uid and tempId; the loading
        // view is shown first and OrderUnlockRetry handles the answer together with callback.
        String apiUrl = AppUtils.regionUrl("/order_goods_unlock");
        setLoadingVisible(true);
        try {
            JSONObject post = new JSONObject();
            post.put("region_id", app.region.id);
            post.put("optype", 1);
            post.put("uid", order.uid);
            post.put("temp_id", order.tempId);
            app.apiClient.postAsync(apiUrl, post, this, retry, new OrderUnlockRetry(this, order, callback));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 解锁订单商品
     */
    public static void unlockGoodsWrapper(OrderActivity activity, Order order, int retry, AppUtils.ResultCallback callback) {
        activity.unlockGoods(order, retry, callback);
    }

    /**
     * 订单删除
     *
     * @param order    订单
     * @param retry    尝试标识
     * @param callback 删除结果回调
     */
    public static void deleteOrder(OrderActivity orderActivity, Order order, int retry, AppUtils.ResultCallback callback) {
        // Sends the order's current flag and uid along with its id; the answer goes to
        // OrderDeleteRetryCallback with the order and callback.
        String apiUrl = AppUtils.tradeUrl("/order_delete");
        orderActivity.setLoadingVisible(true);
        try {
            JSONObject post = new JSONObject();
            post.put("region_id", orderActivity.app.region.id);
            post.put("order_id", order.id);
            post.put("flag", order.flag);
            post.put("uid", order.uid);

            orderActivity.app.apiClient.postAsync(apiUrl, post, orderActivity, retry, new OrderDeleteRetryCallback(orderActivity, order, callback));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 订单删除对话框
     *
     * @param position 删除订单索引
     */
    public static void showDeleteDialog(final OrderActivity orderActivity, int position) {
        String title = orderActivity.getResources().getString(R.string.order_delete_title);
        String tips = orderActivity.getResources().getString(R.string.order_delete_tips);
        String okText = orderActivity.getResources().getString(R.string.sys_yes);
        String cancelText = orderActivity.getResources().getString(R.string.sys_cancel);
        // Confirm runs DeleteOrderClickListener with the row position; cancel goes to
        // OrderDialogListener.
        orderActivity.app.showConfirmDialog(okText, cancelText, title, tips, new DeleteOrderClickListener(orderActivity,position), new OrderDialogListener(orderActivity), orderActivity,R.drawable.ic_ask);
    }

    /**
     * 更新订单状态
     */
    public static void updateOrder(OrderActivity activity, Order order, int flag, boolean comment, int retry, AppUtils.ResultCallback callback) {
        // The loading view is shown before the request, and OrderStatusRetry receives flag,
        // comment and callback as well as the order.
        String apiUrl = AppUtils.tradeUrl("/order_update");
        activity.setLoadingVisible(true);
        try {
            JSONObject post = new JSONObject();
            post.put("order_id", order.id);
            post.put("flag", flag);
            post.put("uid", order.uid);
            // comment is sent as 1 only when true and left out of the post otherwise.
            if (comment) {
                post.put("comment", 1);
            }
            activity.app.apiClient.postAsync(apiUrl, post, activity, retry, new OrderStatusRetry(activity, order, flag, comment, callback));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 取消订单提醒对话框
     *
     * @param position 取消订单索引
     */
    public static void showCancelDialog(final OrderActivity orderActivity, int position) {
        String title = orderActivity.getResources().getString(R.string.order_cancel);
        String tips = orderActivity.getResources().getString(R.string.order_cancel_tips);
        String okText = orderActivity.getResources().getString(R.string.sys_yes);
        String cancelText = orderActivity.getResources().getString(R.string.sys_cancel);
        // Confirm runs OrderCancelListener with the row position; cancel goes to
        // OrderClickListener.
        orderActivity.app.showConfirmDialog(okText, cancelText, title, tips, new OrderCancelListener(orderActivity,position), new OrderClickListener(orderActivity), orderActivity,R.drawable.ic_ask);
    }

    /**
     * 确认收货提醒对话框
     *
     * @param position 订单索引
     */
    public static void showReceiveDialog(OrderActivity orderActivity, int position) {
        String title = orderActivity.getResources().getString(R.string.order_goted);
        String tips = orderActivity.getResources().getString(R.string.order_goted_tips);
        String okText = orderActivity.getResources().getString(R.string.sys_yes);
        String cancelText = orderActivity.getResources().getString(R.string.sys_cancel);
        // Confirm runs OrderReceiveClickListener with the row position; cancel goes to
        // NoOpClickListener.
        orderActivity.app.showConfirmDialog(okText, cancelText, title, tips, new OrderReceiveClickListener(orderActivity,position), new NoOpClickListener(orderActivity), orderActivity,R.drawable.ic_ask);
    }

    /**
     * 取消订单通知
     *
     * @param order 订单
     * @param retry 尝试标识
     */
    public static void notifyCancel(OrderActivity activity, Order order, int retry) {
        // Returns without notifying only when both flag and payType are below 1. Example: flag 0
        // with payType 0 sends nothing, while flag 0 with payType 1 is still sent.
        if (order.flag < 1 && order.payType < 1) {
            return;
        }
        if (activity.app.user == null) {
            activity.goToLogin();
            return;
        }
        String apiUrl = AppUtils.miniappUrl("/order_cancel_notify");

        // Holds the rcggid of every store in app.checkoutGoods, not only the stores of this order.
        JSONArray groupArray = new JSONArray();
        for (int i = 0; i < activity.app.checkoutGoods.length(); i++) {
            int groupId = AppUtils.optInt(AppUtils.optJsonObjectAt(activity.app.checkoutGoods, i), "rcggid");
            groupArray.put(groupId);
        }

        try {
            // The post carries the order's delivery time, consignee, contact, fee, payment type
            // and courier fields; OrderRetryCallback receives the order.
            JSONObject post = new JSONObject();
            post.put("region_id", activity.app.region.id);
            post.put("uid", activity.app.user.id);
            post.put("temp_id", order.tempId);
            post.put("order_num", order.orderNum);
            post.put("year", order.year);
            post.put("month", order.month);
            post.put("day", order.day);
            post.put("hour", order.hour);
            post.put("minute", order.minute);
            post.put("consignee", order.consignee);

            post.put("phone", order.phone);
            post.put("address", order.address);
            post.put("pay_fee", order.payFee);
            post.put("paytype", order.payType);
            post.put("expresser_id", order.expresserId);
            post.put("goods", groupArray);

            activity.app.apiClient.postAsync(apiUrl, post, activity, retry,
                    //回调函数
                    new OrderRetryCallback(activity,order));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 提交订单评论
     *
     * @param orderActivity 订单Activity
     * @param order           订单
     * @param index         订单在列表的位置
     * @param retry         尝试标识
     */
    public static void submitComment(OrderActivity orderActivity, final Order order, final int index, final int retry) {
        // The loading view is shown before the login check.
        orderActivity.setLoadingVisible(true);
        if (orderActivity.app.user == null) {
            orderActivity.goToLogin();
            return;
        }

        String apiUrl = AppUtils.regionUrl("/order_comment_add");

        try {
            JSONObject post = new JSONObject();
            post.put("region_id", orderActivity.app.region.id);
            post.put("uid", orderActivity.app.user.id);
            post.put("order_id", order.id);

            //获取用户输入数据
            String comment = "";
            // An empty message goes out as an empty content string; a non-empty one passes through
            // stripInvalidXmlChars first. commentForm must already be set.
            if (orderActivity.commentForm.message.length() > 0) {
                comment = AppUtils.stripInvalidXmlChars(orderActivity.commentForm.message);
            }
            //商品质量
            post.put("quality", orderActivity.commentForm.qualityChoice);
            post.put("express", orderActivity.commentForm.expresserChoice);//送货速度
            post.put("service", orderActivity.commentForm.serviceChoice);//服务态度
            post.put("content", comment);//文字内容

            orderActivity.app.apiClient.postAsync(apiUrl, post, orderActivity, retry,
                    //回调函数
                    new OrderCommentCallback(orderActivity,order,index));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 将加载到的商品加入对应订单，并刷新列表
     */
    public static void onGoodsLoaded(OrderActivity activity, JSONArray goodsArray) {
        //接收后台返回的数据
        if (goodsArray != null) {
            // Each goods row is matched to its summary in the app's cache by goods_id and to an
            // order by a linear search on order_id, so the work grows with goods times orders.
            for (int i = 0; i < goodsArray.length(); i++) {
                JSONObject item = AppUtils.optJsonObjectAt(goodsArray, i);
                int goodId = AppUtils.optInt(item, "goods_id");
                int orderId = AppUtils.optInt(item, "order_id");

                GoodsSummary summary = activity.app.findGoodsSummary(goodId);
                int index = -1;
                for (int j = 0; activity.orders != null && j < activity.orders.size(); j++) {
                    Order currentItem = activity.orders.get(j);

                    if (currentItem.id == orderId) {
                        index = j;
                        break;
                    }
                }

                // A row whose summary or order cannot be found is logged and dropped, and the
                // other rows are still attached.
                if (summary == null || index < 0) {
                    Log.e("OrderActivy", "!!!!!!!!order goods error, goods_id=" + goodId + ",order_id =" + orderId);
                    continue;
                }
                Goods goods = new Goods(activity.app.goodsUnits, summary, item, goodId, 0, 0, 0);

                //加入订单列表对象
                Order currentItem = activity.orders.get(index);
                // An order's items list is created with its first goods row; later rows append in
                // response order.
                currentItem.items = currentItem.items == null ? new LinkedList<Goods>() : currentItem.items;
                currentItem.items.add(goods);

                activity.orders.set(index, currentItem);
            }

        }
        // The list is redrawn even when goodsArray is null, which also hides the loading view.
        activity.refreshList();
    }

    /**
     * The order list's item listener; each row's click handler casts to it to reach the activity.
     */
    public static class OrderItemListener implements OrderAdapter.OrderListener {
        public final OrderActivity activity;

        public OrderItemListener(OrderActivity activity) {
            this.activity = activity;
        }
    }
}
