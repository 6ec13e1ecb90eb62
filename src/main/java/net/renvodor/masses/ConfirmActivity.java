/*
 * Drives the order confirmation screen: it reads the delivery address, day, time slot, buy mode
 * and fee amounts from the launching Intent, shows them, loads today's usable coupons and lets the
 * user choose one of three payment types. On confirm it builds a trade id, then either deducts the
 * yuanbo balance or goes straight to locking the goods. After the lock, cash and yuanbo orders
 * notify the delivery side, mark the coupon used and unlock the goods. WeChat orders instead fetch
 * payment parameters, hand a PayReq to the WeChat SDK and later poll the server for the payment
 * state. Each network step posts JSON through app.apiClient and continues in a callback, so the
 * flow is a chain of callbacks sharing this activity's public fields (payType, selectedCoupon,
 * orderNum, orderId, confirmWaitSeconds). A tick counter advanced by initData closes the screen
 * after 300 ticks, and finishWithResult reports an integer code to the caller.
 */
package net.renvodor.masses;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wang.avi.AVLoadingIndicatorView;

import app.ui.ConfirmCouponClickListener;
import app.ui.ConfirmRetryCallback;
import app.ui.ConfirmUnlockRetryCallback;
import app.ui.OrderAddCallback;
import app.ui.OrderSubmitCallback;
import app.ui.ConfirmPayPollThread;
import app.ui.ExpresserNotifyRetryCallback;
import app.ui.PayTipsCallback;
import app.ui.PaymentRetryCallback;
import app.data.ApiResponse;
import app.data.ConsigneeAddress;
import app.data.Coupon;
import app.data.DayLabel;
import app.data.DeliveryTimeSlot;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.CouponPopup;

import java.util.LinkedList;

import net.renvodor.masses.widget.ArrowView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmActivity extends BaseActivity implements View.OnClickListener {

    // 微信开放平台应用ID
    private static final String APP_ID = "YOUR_WX_APP_ID";

    public TextView addressNameText;                         // 地址姓名
    public TextView addressPhoneText;                        // 地址电话
    public TextView addressText;                             // 地址
    public TextView expressDateText;                         // 日期时间
    public TextView confirmTimesText;                        // 等待计时
    public TextView buyModeText;                             // 购买方式
    public TextView couponNameText;                          // 优惠券名称
    public TextView countInfoText;                           // 合并信息
    public TextView goodsFeeText;                            // 菜品费用
    public TextView expressFeeText;                          // 送达费用
    public LinearLayout couponsLayout;                       // 优惠券布局
    public ArrowView couponArrow;                            // 优惠券箭头
    /**
     * Created on the first loadCoupons call and cleared before every reload, so it only ever holds
     * the latest server response; the coupon tap handler and selectPayType both treat null or
     * empty as having no coupons.
     */
    public LinkedList<Coupon> couponList;                    // 优惠券
    /**
     * Built on the first coupon tap and reused afterwards, with showCoupons handed the current
     * list each time.
     */
    public CouponPopup couponDialog;                         // 优惠券对话框
    public EditText messageEdit;                             // 祝福语
    public LinearLayout confirmLayout;                       // 确认布局
    public LinearLayout contentLayout;                       // 内容布局
    public LinearLayout finishLayout;                        // 完成布局
    public TextView okTipsText;                              // 完成取菜提示
    public TextView okHomeText;                              // 完成取菜回主页
    public TextView okShopcartText;                          // 完成取菜回购物车
    public LinearLayout navigateBarLayout;                   // 导航栏
    public RelativeLayout navigateBackLayout;                // 导航返回按钮布局

    // 参数
    public ConsigneeAddress address;                         // 配送地址
    /**
     * The launching Intent may leave it null; onCreate only logs that case, but lockGoods and
     * sendExpresserNotify read its fields directly.
     */
    public DayLabel date = null;                             // 文字日期
    public DeliveryTimeSlot time = null;                            // 时间段
    public Coupon selectedCoupon = null;                     // 选择的优惠券
    /**
     * Each initData call adds one; the countdown text shows 300 minus this value and the screen
     * closes when it reaches 300. Confirming, or a successful WeChat return, lowers it to 200 if
     * it is higher, which leaves at least 100 ticks for the rest of the flow.
     */
    public int confirmWaitSeconds = 0;                       // 订单提交等待时间
    /**
     * Every check compares against 0 or 1, so any value above 0 counts as group buy, where coupons
     * are never offered.
     */
    public int buyType = 0;                                  // 购买方式：0单独，1拼单
    /**
     * Amounts are in hundredths: a coupon denom is multiplied by 100 before being subtracted, and
     * applyCoupon divides by 100 before formatting.
     */
    public int totalFee = 0;                                 // 总共金额
    public int goodsFee = 0;                                 // 商品金额
    public int payFee = 0;                                   // 支付金额
    public int goodsFeeTrue = 0;                             // 实际商品金额
    public int landFee = 0;                                  // 库存费
    public int expressFee = 0;                               // 配送费
    public int expressFeeGet = 0;                            // 实际配送费
    public int expressFeeTotal = 0;                          // 总的配送费
    public int processFee = 0;                               // 门店手续费

    /**
     * These three arrays are indexed by payType 0 to 2, and selectPayType recolours exactly those
     * three slots.
     */
    public LinearLayout[] payLayouts = new LinearLayout[]{null, null, null}; // 支付布局
    public TextView[] payNameTexts = new TextView[]{null, null, null};       // 支付名称文字
    public TextView[] payTipsTexts = new TextView[]{null, null, null};       // 支付提示文字

    public String messageText = "";                          // 祝福语
    /**
     * Set once the server reports the daily coupon limit is used up; while it is non-empty
     * selectPayType shows this note instead of any coupon text.
     */
    public String limitedCouponText = "";                    // 优惠券今日限制提示
    /**
     * Starts at 0, so tapping the first payment option before any other does nothing in
     * selectPayType.
     */
    public int payType = 0;                                  // 支付类型：0微信，1现金，2元宝
    public int yuanboBalance = 0;                            // 元宝余额
    /**
     * Kept in step by setLoadingVisible; while true the back key, the back button and the confirm
     * button all do nothing.
     */
    public boolean loadingShown = false;                     // 是否加载中
    /**
     * Read by submitOrder's callback, requestPayment and checkPayStatus but never assigned in this
     * class; being public, it must be filled before submitOrder's callback checks it, or that
     * callback stops with an unknown-order toast.
     */
    public String orderNum = "";                             // 订单号
    public int orderId = 0;                                  // 订单ID
    /**
     * Counts pending-status polls in checkPayStatus; reset to 0 when WeChat reports success, and
     * at 60 the wait ends with a timeout.
     */
    public int payCheckRetries = 0;                          // 支付状态循环检查次数

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * initData can hand the countdown text update to that thread by sending message 1009.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1009) {
                // After 45 ticks, for example, "{{a}}" in the template becomes 255.
                String textStr = getResources().getString(R.string.confirm_confirm_time).replace("{{a}}", String.valueOf(300 - confirmWaitSeconds));
                confirmTimesText.setText(textStr);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //  透明状态栏
        Window window = getWindow();
        // Draws a transparent status bar and lets the layout run underneath it;
        // onWindowFocusChanged later adds the hidden navigation flags.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        //  布局
        setContentView(R.layout.activity_confirm);
        //  设置应用对象
        this.app = (BirdApplication) getApplication();
        //  加载进度
        loadingView = (AVLoadingIndicatorView) ConfirmActivity.this.findViewById(R.id.confirm_loading);
        // loadingView and loadingContainer are inherited fields; setLoadingVisible below moves the
        // container before the base class shows it.
        loadingContainer = (RelativeLayout) ConfirmActivity.this.findViewById(R.id.confirm_rlyo_loading);
        //  导航栏布局
        navigateBarLayout = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_navigatebar);
        //  导航返回布局
        navigateBackLayout = (RelativeLayout) ConfirmActivity.this.findViewById(R.id.confirm_rlyo_navi_back);
        navigateBackLayout.setOnClickListener(this);
        this.app.applyItemLayout(navigateBarLayout, 0);

        //  内容布局
        contentLayout = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_content);
        //  取菜成功布局
        finishLayout = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_finish);
        //  取菜成功提示
        okTipsText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_ok_tips);
        //  订单完成回首页
        okHomeText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_ok_home);
        okHomeText.setOnClickListener(this);
        //  订单完成回购物车
        okShopcartText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_ok_shopcart);
        okShopcartText.setOnClickListener(this);

        //  地址姓名
        addressNameText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_address_name);
        //  地址电话
        addressPhoneText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_address_sphone);
        //  地址
        addressText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_address);
        //  日期时间
        expressDateText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_express_datetime);
        //  确认等待计时
        confirmTimesText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_confirm_times);
        //  拼单方式
        buyModeText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_buymode);
        //  优惠券
        couponNameText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_coupon_name);
        //  箭头信号
        couponArrow = (ArrowView) ConfirmActivity.this.findViewById(R.id.confirm_img_coupon_arrow);
        //  优惠券弹窗
        couponsLayout = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_coupons);
        couponsLayout.setOnClickListener(this);
        //  确认信息
        confirmLayout = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_confirm);
        // Tapping this layout starts the whole order flow in onClick.
        confirmLayout.setOnClickListener(this);
        //  合并信息
        countInfoText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_count_info);
        //  共计金额
        goodsFeeText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_fee_goods);
        //  送达费用
        expressFeeText = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_fee_express);
        //  支付方式
        payLayouts[0] = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_pay0);
        payLayouts[1] = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_pay1);
        payLayouts[2] = (LinearLayout) ConfirmActivity.this.findViewById(R.id.confirm_lyo_pay2);
        //  点击事件
        payLayouts[0].setOnClickListener(this);
        payLayouts[1].setOnClickListener(this);
        payLayouts[2].setOnClickListener(this);

        //  支付提示文字
        payTipsTexts[0] = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_pay_tips0);
        payTipsTexts[1] = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_pay_tips1);
        payTipsTexts[2] = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_pay_tips2);

        //  祝福语输入
        messageEdit = (EditText) ConfirmActivity.this.findViewById(R.id.confirm_et_msg);
        messageEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Limits the blessing message to 12 characters.
        messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        //  设置监听事件
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // When stripping invalid XML characters changes the text, setText fires this
                // watcher once more; on that second pass the stripped text equals itself, so there
                // is no loop.
                messageText = editable.toString();
                String msgTemp = AppUtils.stripInvalidXmlChars(messageText);
                if (!msgTemp.equals(messageText)) {
                    messageText = msgTemp;
                    messageEdit.setText(messageText); // 过滤非法字符
                }
                Log.d("ConfirmActivity", "mStrMsg=" + messageText);
            }
        });
        //  支付方式-提示文字
        payTipsTexts[0].setVisibility(View.GONE);
        //  支付方式-名称文字
        payNameTexts[0] = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_pay_name0);
        payNameTexts[1] = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_pay_name1);
        payNameTexts[2] = (TextView) ConfirmActivity.this.findViewById(R.id.confirm_tv_pay_name2);

        //  传入参数
        Intent intent = getIntent();
        // Missing int extras fall back to 0 and missing serializable extras come back null; only
        // address and date are null-checked below.
        address = (ConsigneeAddress) intent.getSerializableExtra("address");
        date = (DayLabel) intent.getSerializableExtra("date");
        time = (DeliveryTimeSlot) intent.getSerializableExtra("time");
        buyType = intent.getIntExtra("buy_type", 0);
        totalFee = intent.getIntExtra("total_fee", 0);
        goodsFee = intent.getIntExtra("goods_fee", 0);
        payFee = intent.getIntExtra("pay_fee", 0);
        goodsFeeTrue = intent.getIntExtra("goods_fee_true", 0);
        landFee = intent.getIntExtra("land_fee", 0);
        expressFee = intent.getIntExtra("express_fee", 0);
        expressFeeGet = intent.getIntExtra("express_fee_get", 0);
        expressFeeTotal = intent.getIntExtra("express_fee_total", 0);
        // The extra key is "processe_fee", so the sender must use that exact spelling.
        processFee = intent.getIntExtra("processe_fee", 0);
        Log.d("ConfirmActivity", "intent buy_type=" + buyType + ",total_fee=" + totalFee + ",goods_fee=" + goodsFee + ",goods_fee_true=" + goodsFeeTrue + ",land_fee=" + landFee + ",express_fee=" + expressFee + ",pay_fee=" + payFee + ",express_fee_get=" + expressFeeGet + ",processe_fee=" + processFee);

        //  拼单方式
        buyModeText.setText(getResources().getString(buyType < 1 ? R.string.confirm_buy_type0 : R.string.confirm_buy_type1));
        //  总费用
        final String countInfoStr = getResources().getString(R.string.confirm_count_info).replace("{{a}}", AppUtils.formatPrice(totalFee));
        countInfoText.setText(countInfoStr);
        //  单位
        String rmb = getResources().getString(R.string.money_rmb);
        //  费用显示
        expressFeeText.setText(rmb + AppUtils.formatPrice(expressFee));
        goodsFeeText.setText(rmb + AppUtils.formatPrice(goodsFee));
        //  拼单无优惠券
        if (buyType > 0) {
            final String coupon = getResources().getString(R.string.confirm_coupon_fellowbuy);
            couponNameText.setText(coupon);
            couponArrow.setVisibility(View.GONE);
        }
        //  地址姓名
        if (address != null) {
            addressNameText.setText(address.consignee);
            addressPhoneText.setText(address.maskedPhone);
            addressText.setText(address.address);
        } else {
            Log.e("ConfirmActivity", "address null=");
        }
        //  日期时间
        if (date != null) {
            String exTimeStr = date.label;
            if (time != null) {
                // The time slot label is appended only when a slot was passed, so the row can show
                // the day alone.
                exTimeStr += time.label;
            }
            expressDateText.setText(exTimeStr);
        } else {
            Log.e("ConfirmActivity", "datetime null=");
        }

        // 加载支付相关数据
        app.fetchRegionYuanboDatas(this, 0, 0, 0, new PayTipsCallback(this));

        // 加载优惠券
        if (buyType < 1) {
            // goodsFeeTrue is sent as the "limited" amount, and coupons are fetched only for
            // single buy.
            loadCoupons(this, 0, goodsFeeTrue);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so the application always points at the confirm screen while
        // it is in front.
        app.currentActivity = this;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While loading, the back key is swallowed by returning false; otherwise the screen
        // finishes with code 0 before the key reaches the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 加载中，不允许返回
            if (loadingShown) {
                return false;
            }
            finishWithResult(0);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applies the immersive, hidden-navigation flags every time the window regains
            // focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * 计时回调：更新确认等待时间，超时则返回
     */
    @Override
    public void initData() {
        // One tick: the counter rises, the text update is posted, and on reaching 300 the counter
        // is reset to 0 and the screen finishes with code 0.
        confirmWaitSeconds++;
        uiHandler.sendEmptyMessage(1009);
        if (confirmWaitSeconds >= 300) {
            confirmWaitSeconds = 0;
            finishWithResult(0);
        }
    }

    /**
     * 设置加载进度
     * @param visible 是否显示
     */
    @Override
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            // 设置位置
            LinearLayout.LayoutParams loadingParams = (LinearLayout.LayoutParams)loadingContainer.getLayoutParams();
            if (loadingParams != null) {
                loadingParams.setMargins(0, -(int)(app.displayMetrics.heightPixels * 0.6), 0, 0);
                loadingContainer.setLayoutParams(loadingParams);
            }
        }
        loadingShown = visible;
        super.setLoadingVisible(visible);
    }

    /**
     * 点击事件
     * @param v 被点击的视图
     */
    @Override
    public void onClick(View v) {
        // Each branch matches one view id and returns, so only one action runs per tap.
        if (v.getId() == R.id.confirm_rlyo_navi_back) {
            // 加载中，不允许其他处理
            if (loadingShown) {
                return;
            }
            finishWithResult(0);
            return;
        }
        if (v.getId() == R.id.confirm_tv_ok_home) {
            finishWithResult(22);
            return;
        }
        if (v.getId() == R.id.confirm_tv_ok_shopcart) {
            finishWithResult(0);
            return;
        }
        if (v.getId() == R.id.confirm_lyo_coupons) {
            // 无优惠券
            if (couponList == null || couponList.size() < 1) {
                showToastRes(R.string.coupon_no, Toast.LENGTH_SHORT);
                couponArrow.setVisibility(View.GONE);
                return;
            }
            // 拼单
            if (buyType > 0) {
                showToastRes(R.string.confirm_coupon_fellowbuy, Toast.LENGTH_SHORT);
                couponArrow.setVisibility(View.GONE);
                return;
            }
            // 元宝
            if (payType == 2) {
                showToastRes(R.string.confirm_yuanbo_coupon, Toast.LENGTH_SHORT);
                couponArrow.setVisibility(View.GONE);
                return;
            }
            // 显示优惠券
            if (couponDialog != null) {
                couponDialog.showCoupons(this, couponList, app.displayMetrics.density);
            } else {
                couponDialog = new CouponPopup(this,  new ConfirmCouponClickListener(this), couponList, app.displayMetrics.density);
            }
            return;
        }
        if (v.getId() == R.id.confirm_lyo_pay0) {
            selectPayType(0);
            return;
        }
        if (v.getId() == R.id.confirm_lyo_pay1) {
            selectPayType(1);
            return;
        }
        if (v.getId() == R.id.confirm_lyo_pay2) {
            selectPayType(2);
            return;
        }
        if (v.getId() == R.id.confirm_lyo_confirm) {
            // 检查微信安装
            if (payType <= 0) {
               IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
               msgApi.registerApp(APP_ID);
               if (!msgApi.isWXAppInstalled()) {
                   showToastRes(R.string.wpay_not_install, Toast.LENGTH_SHORT);
                   return;
               }
            }
            // 暂停使用
            if (app.region.flag > 0) {
                showToastRes(R.string.shopcart_paush, Toast.LENGTH_LONG);
                return;
            }
            // 加载中，不允许其他处理
            if (loadingShown) {
                return;
            }
            // 未登录
            if (app.user == null) {
                goToLogin();
                return;
            }

            // 重置订单确认等待时间
            if (confirmWaitSeconds > 200) {
                confirmWaitSeconds = 200;
            }

            // 支付流水号
            long timestampNow = System.currentTimeMillis() / 1000;
            String tagTimeStr = String.valueOf((int)timestampNow).substring(4);
            String tradeId = String.valueOf(app.user.id) + tagTimeStr;
            // 地址
            int zoneId = address.zone != null ? address.zone.id : 0;
            // 总费用
            int feeFull = totalFee;

            // 优惠券
            int couponId = 0;
            // feeFull is the total minus the coupon: totalFee 2580 with a coupon denom of 5 gives
            // 2580 - 500 = 2080.
            if (selectedCoupon != null) {
                couponId = selectedCoupon.id;
                feeFull -= selectedCoupon.denom * 100;
            }
            // 显示加载进度
            setLoadingVisible(true);

            // 元宝支付
            if (payType >= 2) {
                // 优惠券设为空
                selectedCoupon = null;
                // 元宝不足
                if (yuanboBalance < totalFee) {
                    setLoadingVisible(false);
                    showToastRes(R.string.confirm_yuanbo_less, Toast.LENGTH_SHORT);
                    return;
                }
                // 元宝支付并锁定菜品
                subtractYuanbo(0, totalFee, new OrderSubmitCallback(
                                                this,
                                                zoneId,
                                                couponId,
                                                feeFull,
                                                tradeId));
                return;
            }
            // 微信/现金支付：锁定菜品并提交订单
            submitOrder(zoneId, couponId, feeFull, tradeId);
        }
    }

    /**
     * 完成结果
     */
    public final void finishWithResult(int code) {
        // The result is always RESULT_OK; the caller tells outcomes apart by the "code" extra (0,
        // 1, 2 or 22 in this class).
        final Intent intent = new Intent();
        intent.putExtra("code", code);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 显示完成取菜提示
     */
    public static void showPickupTips(ConfirmActivity activity) {
        activity.setLoadingVisible(false);
        //  内容隐藏
        activity.contentLayout.setVisibility(View.GONE);
        //  完成提示显示
        activity.finishLayout.setVisibility(View.VISIBLE);
        // 隐藏导航栏
        activity.navigateBarLayout.setVisibility(View.GONE);
        //  未取过菜
        String okTips = activity.getResources().getString(R.string.confirm_order_tips_express);
        //  取过菜
        if (activity.address != null && activity.address.state > 0) {
            okTips = activity.getResources().getString(R.string.confirm_order_tips_pick);
        }
        //  取菜成功提示
        activity.okTipsText.setText(okTips);
    }

    /**
     * 去登录
     */
    public final void goToLogin() {
        //  切换
        Intent intent = new Intent();
        // Login starts on top of this screen without finishing it.
        intent.setClass(getApplicationContext(), LoginActivity.class);
        //  开始
        startActivity(intent);
    }

    /**
     * 显示提示，延时后完成
     */
    public final void showTipThenFinish(final int code, int resId, final int wms) {
        // A resId of 0 shows no toast; a positive wms waits that many milliseconds on a new thread
        // before finishing with code, while 0 or less finishes at once.
        setLoadingVisible(false);
        if (resId > 0) {
            showToastRes(resId, Toast.LENGTH_LONG);
        }
        // 需要完成订单
        if (wms > 0) {
            showToastRes(resId, Toast.LENGTH_LONG);
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(wms);
                        //  完成
                        finishWithResult(code);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        } else {
            finishWithResult(code);
        }
    }

    /**
     * 菜品解锁
     * @param requestCode 请求代码
     * @param callback 回调
     */
    public static void unlockGoods(ConfirmActivity activity, int requestCode, final String tempId, final AppUtils.ResultCallback callback) {
        // Static so callbacks outside this class can call it with the activity; it releases the
        // lock made under tempId by posting optype 0, and ConfirmUnlockRetryCallback receives
        // tempId and callback.
        final String postUrl = AppUtils.regionUrl("/order_goods_unlock");
        // 未登录
        if (activity.app.user == null) {
            activity.goToLogin();
            return;
        }
        try {
            JSONObject orderJson = new JSONObject();
            orderJson.put("region_id", activity.app.region.id);
            orderJson.put("uid", activity.app.user.id);
            orderJson.put("temp_id", tempId);
            orderJson.put("optype", 0);
            // 异步POST
            activity.app.apiClient.postAsync(postUrl, orderJson, activity, requestCode, new ConfirmUnlockRetryCallback(activity,  tempId, callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新交易订单状态
     * @param requestCode 请求代码
     * @param tempId 交易流水号
     */
    public final void checkPayStatus(int requestCode, final String tempId) {
        // Asks the trade server for the state of orderId and acts on the result code; the trade id
        // is only passed on to unlocking and retries.
        final String postUrl = AppUtils.tradeUrl("/order_pay_check");
        // 未登录
        if (app.user == null) {
            goToLogin();
            return;
        }
        try {
            //json请求
            JSONObject orderJson = new JSONObject();
            orderJson.put("region_id", app.region.id);
            orderJson.put("uid", app.user.id);
            orderJson.put("order_id", orderId);
            // 异步POST
            app.apiClient.postAsync(postUrl, orderJson, this, requestCode, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // 解析响应
                    if (response.body == null || response.body.isEmpty()) {
                        // 未超过重试次数
                        if (response.httpCode < 3) {
                            // 重试
                            response.httpCode = response.httpCode + 1;
                            checkPayStatus(response.httpCode, tempId);
                        } else {
                            // 返回超时
                            showTipThenFinish(1, R.string.data_timeout, 5000);
                        }
                        return;
                    }
                    // 结果
                    switch (response.result) {
                        case 0: {
                            // Once paid, the goods are unlocked and the pickup tips are shown
                            // whatever code the unlock returns.
                            unlockGoods(ConfirmActivity.this, 0, tempId, new AppUtils.ResultCallback() {
                                @Override
                                public void onResult(int code, JSONArray array, JSONObject json) {
                                    // 显示取菜提示
                                    showPickupTips(ConfirmActivity.this);
                                }
                            });
                            break;
                        }
                        case 1: {
                            //  支付失败
                            showTipThenFinish(1, R.string.confirm_pay_error, 4000);
                            break;
                        }
                        case 4: {
                            //  丢失订单
                            showTipThenFinish(1, R.string.confirm_pay_error_lost, 4000);
                            break;
                        }
                        default: {
                            //  超过重试次数,显示超时，返回
                            if (payCheckRetries >= 60) {
                                // 返回超时
                                showTipThenFinish(1, R.string.confirm_pay_timeout, 4000);
                                return;
                            }
                            payCheckRetries++;
                            // 1秒后重试
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                        // 重试请求
                                        checkPayStatus(0, tempId);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }.start();
                            break;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 菜品锁定
     * @param requestCode 请求代码
     * @param callback 回调
     */
    public final void lockGoods(int requestCode, final String tempId, final AppUtils.ResultCallback callback) {
        // Locks the checkout goods for the chosen day under tempId; the outcome reaches callback
        // as a code, not as response data.
        final String postUrl = AppUtils.regionUrl("/order_goods_lock");
        // 未登录
        if (app.user == null) {
            goToLogin();
            return;
        }
        try {
            JSONObject orderJson = new JSONObject();
            orderJson.put("region_id", app.region.id);
            orderJson.put("uid", app.user.id);
            orderJson.put("datas", app.checkoutGoods);
            // date must be set before locking, since its dayOffset is read directly.
            orderJson.put("daytype", date.dayOffset);
            orderJson.put("temp_id", tempId);
            // 异步POST
            app.apiClient.postAsync(postUrl, orderJson, this, requestCode, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // 解析响应
                    if (response.body == null || response.body.isEmpty()) {
                        // 未超过重试次数
                        if (response.httpCode < 3) {
                            // 重试
                            response.httpCode = response.httpCode + 1;
                            lockGoods(response.httpCode, tempId, callback);
                        } else {
                            callback.onResult(44, null, null);
                        }
                        return;
                    }
                    Log.d("ConfirmActivity", "orderGoodsLock datas=" + response.body);
                    // Result 1 maps to 1 and result 2 maps to 2, each with its own toast; every
                    // other result maps to 0, which callers treat as a successful lock.
                    int checkFail = 0;
                    switch (response.result) {
                        case 1: {
                            checkFail = 1;
                            showToastRes(R.string.confirm_lock_param, Toast.LENGTH_LONG);
                            break;
                        }
                        case 2: {
                            checkFail = 2;
                            showToastRes(R.string.confirm_lock_notok, Toast.LENGTH_LONG);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // 成功或失败原因
                    callback.onResult(checkFail, null, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 优惠券详情
     * @param requestCode 请求代码
     * @param limited 最低使用限额
     */
    public void loadCoupons(final Activity activity, int requestCode, final int limited) {
        // The list is created or emptied before the login check, so it is empty, not stale, even
        // when the load never starts.
        if (couponList == null) {
            couponList = new LinkedList<Coupon>();
        }
        if (couponList.size() > 0) {
            couponList.clear();
        }
        // 未登录
        if (app.user == null) {
            goToLogin();
            return;
        }

        final String postUrl = AppUtils.miniappUrl("/coupon_datas");
        try {
            JSONObject orderJson = new JSONObject();
            orderJson.put("region_id", app.region.id);
            orderJson.put("uid", app.user.id);
            // "limited" carries the minimum spend; onCreate passes goodsFeeTrue, and "today" is 1
            // on every call.
            orderJson.put("limited", limited);
            orderJson.put("flag", 0);
            orderJson.put("today", 1);
            // 异步POST
            app.apiClient.postAsync(postUrl, orderJson, activity, requestCode, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // 解析响应
                    if (response.body == null || response.body.isEmpty()) {
                        // 未超过重试次数
                        if (response.httpCode < 3) {
                            // 重试
                            response.httpCode = response.httpCode + 1;
                            loadCoupons(activity, response.httpCode, limited);
                        }
                        return;
                    }
                    // 优惠券数据
                    JSONArray couponsJson = AppUtils.optJsonArray(response.json, "datas");
                    // 优惠券类型
                    JSONArray currencyJson = AppUtils.optJsonArray(response.json, "types");
                    // 今日限制
                    int today_limit = AppUtils.optInt(response.json, "today_limit");
                    // 今日已用
                    int today_used = AppUtils.optInt(response.json, "today_used");
                    // 超过限制
                    if (today_limit > 0 && today_used >= today_limit) {
                        String limitedNote = getResources()
                                .getString(R.string.confirm_coupon_limited)
                                .replace("{{a}}", String.valueOf(today_limit));
                        limitedCouponText = limitedNote;
                        couponNameText.setText(limitedNote);
                        couponArrow.setVisibility(View.GONE);
                        return;
                    }
                    // 更新类型表
                    if (currencyJson != null && (app.couponTypes == null || app.couponTypes.length < 1 ||
                            currencyJson.length() > 0)) {
                        // 优惠券类型
                        app.couponTypes = new String[currencyJson.length()];
                        for (int j = 0; j < currencyJson.length(); j++) {
                            app.couponTypes[j] = AppUtils.optStringAt(currencyJson, j);
                        }
                    }
                    // 遍历优惠券
                    if (couponsJson != null && couponsJson.length() > 0) {
                        Coupon couponTemp;
                        for (int i = 0; i < couponsJson.length(); i++) {
                            // Each coupon is built from its JSON object together with the shared
                            // type table.
                            couponTemp = new Coupon(AppUtils.optJsonObjectAt(couponsJson, i), app.couponTypes);
                            couponList.add(couponTemp);
                        }
                    }
                    // 无优惠券
                    if (couponList.size() < 1) {
                        String noCoupon = getResources().getString(R.string.coupon_no);
                        couponNameText.setText(noCoupon);
                        couponArrow.setVisibility(View.GONE);
                    }
                    else {
                        // 自动设置优惠券第一个
                        applyCoupon(couponList.get(0));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 优惠券应用
     * @param coupon 优惠券，为空时不使用
     */
    public final void applyCoupon(Coupon coupon) {
        // Passing null clears the coupon and shows the plain total; otherwise the total shown
        // drops by denom times 100.
        selectedCoupon = coupon;
        if (selectedCoupon != null) {
            String yuan = getResources().getString(R.string.money_yuan);
            String rmb = getResources().getString(R.string.money_rmb);
            couponNameText.setText(new StringBuilder(rmb)
                    .append(selectedCoupon.denom).append(yuan)
                    .append(" (").append(selectedCoupon.typeName).append(")")
                    .toString());
            couponArrow.setVisibility(View.VISIBLE);
            // totalFee 2580 with a denom of 5 gives 2080, and 20.8 is passed to formatDecimal with
            // 2 places for the "{{a}}" slot.
            int confirmFull = totalFee - selectedCoupon.denom * 100;
            // 合并信息
            final String countInfoStr = getResources().getString(R.string.confirm_count_info)
                    .replace("{{a}}", AppUtils.formatDecimal(confirmFull / 100d, 2));
            final String couponUsedStr = getResources().getString(R.string.confirm_coupon_used)
                    .replace("{{a}}", String.valueOf(selectedCoupon.denom));
            countInfoText.setText(couponUsedStr + countInfoStr);
        } else {
            // 合并信息
            final String countInfoStr = getResources().getString(R.string.confirm_count_info)
                    .replace("{{a}}", AppUtils.formatDecimal(totalFee / 100d, 2));
            countInfoText.setText(countInfoStr);
        }
    }

    /**
     * 选择支付类型
     * @param selectType 支付类型
     */
    public final void selectPayType(int selectType) {
        // 同一个类型
        if (payType == selectType) {
            return;
        }
        // 元宝不足不可选择
        if (selectType == 2 && yuanboBalance < totalFee) {
            showToastRes(R.string.confirm_yuanbo_less, Toast.LENGTH_LONG);
            return;
        }
        // 设置支付方式
        payType = selectType;

        // 当前支付
        final int colorChecked = getResources().getColor(R.color.cr_green);
        final int colorNormal = getResources().getColor(R.color.cr_gray_bk_light);
        final int colorTextLight = getResources().getColor(R.color.cr_white);
        final int colorText = getResources().getColor(R.color.cr_green);
        final int colorTextDark = getResources().getColor(R.color.cr_gray);
        // The chosen slot gets the green background and white text; the other two get the light
        // gray background and gray text.
        for (int i = 0; i < 3; i++) {
            payLayouts[i].setBackgroundColor(payType == i ? colorChecked : colorNormal);
            payTipsTexts[i].setTextColor(payType == i ? colorTextLight : colorTextDark);
            payNameTexts[i].setTextColor(payType == i ? colorTextLight : colorTextDark);
        }
        // 有限制
        if (limitedCouponText.length() > 0) {
            couponNameText.setText(limitedCouponText);
            couponArrow.setVisibility(View.GONE);
            return;
        }

        // 元宝支付
        if (payType == 2) {
            String yuanboNote = getResources().getString(R.string.confirm_yuanbo_coupon);
            couponNameText.setText(yuanboNote);
            couponArrow.setVisibility(View.GONE);
            applyCoupon(null);
            return;
        }

        // 拼单无优惠券
        if (buyType > 0) {
            String fellowbuyNote = getResources().getString(R.string.confirm_coupon_fellowbuy);
            couponNameText.setText(fellowbuyNote);
            couponArrow.setVisibility(View.GONE);
            applyCoupon(null);
            return;
        }

        // 微信或现金支付
        if (selectedCoupon != null) {
            // 金额恢复
            applyCoupon(selectedCoupon);
            return;
        }

        // 无选择优惠券，默认第一张可用
        if (couponList != null && couponList.size() > 0)  {
            applyCoupon(couponList.get(0));
            // 显示箭头
            couponArrow.setVisibility(View.VISIBLE);
            return;
        }
        // 无优惠券
        String noCoupon = getResources().getString(R.string.coupon_no);
        couponNameText.setText(noCoupon);
        couponArrow.setVisibility(View.GONE);
    }

    /**
     * 扣除元宝
     * @param callback 回调
     */
    public final void subtractYuanbo(int requestCode, final int value, final AppUtils.ResultCallback callback) {
        // 未登录
        if (app.user == null) {
            goToLogin();
            return;
        }
        final String postUrl = AppUtils.miniappUrl("/user_yuanbo_subtract");
        try {
            //json请求
            JSONObject orderJson = new JSONObject();
            orderJson.put("region_id", app.region.id);
            orderJson.put("uid", app.user.id);
            orderJson.put("value", value);
            // 异步POST
            app.apiClient.postAsync(postUrl, orderJson, this, requestCode, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    if (response.body == null || response.body.isEmpty()) {
                        // 未超过重试次数
                        if (response.httpCode < 3) {
                            // 重试
                            response.httpCode = response.httpCode + 1;
                            subtractYuanbo(response.httpCode, value, callback);
                        } else {
                            callback.onResult(44, null, null);
                        }
                        return;
                    }
                    int checkFail = 0;
                    switch (response.result) {
                        case 2: {
                            checkFail = 2;
                            showToastRes(R.string.confirm_yuanbo_subtract_fail, Toast.LENGTH_LONG);
                            break;
                        }
                        case 3: {
                            checkFail = 3;
                            showToastRes(R.string.confirm_yuanbo_less, Toast.LENGTH_LONG);
                            break;
                        }
                        case 4: {
                            checkFail = 4;
                            showToastRes(R.string.confirm_yuanbo_outmax, Toast.LENGTH_LONG);
                            break;
                        }
                        case 1: {
                            checkFail = 1;
                            showToastRes(R.string.confirm_yuanbo_read_fail, Toast.LENGTH_LONG);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    callback.onResult(checkFail, null, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交订单
     * @param zoneId 地址
     * @param couponId 优惠券
     * @param feeFull 费用
     * @param tradeId 交易流水号
     */
    public final void submitOrder(final int zoneId, final int couponId, final int feeFull, final String tradeId) {
        // 订单点餐
        final AppUtils.ResultCallback orderCallback = new AppUtils.ResultCallback() {
            @Override
            public void onResult(int code, JSONArray jsonArray, JSONObject orderJson) {
                // 失败
                if (code != 0) {
                    // On failure the screen waits three seconds on a new thread, then hides
                    // loading and finishes with code 0 on the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setLoadingVisible(false);
                                        finishWithResult(0);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.start();
                    return;
                }
                // 现金/元宝支付
                if (payType >= 1) {
                    // 无订单号或订单ID
                    if (orderNum.length() < 1 || orderId < 1) {
                        setLoadingVisible(false);
                        showToastRes(R.string.confirm_order_do_unknow, Toast.LENGTH_LONG);
                        return;
                    }
                    // 下订单
                    ConfirmActivity.sendExpresserNotify(ConfirmActivity.this, 0, tradeId, orderNum, feeFull);
                    // 使用优惠券
                    if (selectedCoupon != null) {
                        ConfirmActivity.updateCoupon(ConfirmActivity.this, 0, selectedCoupon.id);
                    }
                    // 解锁菜品
                    unlockGoods(ConfirmActivity.this, 0, tradeId, new AppUtils.ResultCallback() {
                        @Override
                        public void onResult(int code, JSONArray jsonArray, JSONObject json) {
                            if (code == 0) {
                                // 显示取菜提示
                                showPickupTips(ConfirmActivity.this);
                                return;
                            }
                            // A failed unlock finishes with code 2 after 5 seconds, using the
                            // yuanbo tip for payType 2 and above and the delivery tip otherwise.
                            int failTips = payType >= 2 ? R.string.confirm_order_yuanbo_tips : R.string.confirm_order_express_tips;
                            // 提示并返回
                            showTipThenFinish(2, failTips, 5000);
                        }
                    });
                    return;
                }
                // 检查订单号
                if (orderNum.length() < 1 || orderId < 1) {
                    setLoadingVisible(false);
                    showToastRes(R.string.confirm_order_do_unknow, Toast.LENGTH_LONG);
                    return;
                }
                // 微信支付请求
                requestPayment(ConfirmActivity.this, 0, feeFull, new AppUtils.ResultCallback() {
                    @Override
                    public void onResult(int code, JSONArray jsonArray, JSONObject orderJson) {
                        if (code == 1) {
                            // 参数错误
                            setLoadingVisible(false);
                            showToastRes(R.string.api_param_error, Toast.LENGTH_LONG);
                            return;
                        }
                        if (code != 0 || orderJson == null) {
                            // 请求失败
                            setLoadingVisible(false);
                            showToastRes(R.string.confirm_payment_error, Toast.LENGTH_LONG);
                            return;
                        }
                        // 公众号ID
                        String appId = AppUtils.optString(orderJson, "appId");
                        // 商户号
                        String partnerId = AppUtils.optString(orderJson, "partnerId");
                        // 时间戳
                        int timestamp = AppUtils.optInt(orderJson, "timeStamp");
                        // 随机数串
                        String noncestr = AppUtils.optString(orderJson, "nonceStr");
                        // 预支付交易ID
                        String prepayid = AppUtils.optString(orderJson, "prepayId");
                        // 签名
                        String sign = AppUtils.optString(orderJson, "paySign");
                        // 实例化
                        final IWXAPI msgApi = WXAPIFactory.createWXAPI(ConfirmActivity.this, APP_ID);
                        //将应用的appId注册到微信
                        msgApi.registerApp(APP_ID);
                        // 重置订单确认等待时间
                        confirmWaitSeconds = 0;
                        //  返回前等待状态
                        app.statusCode = -8;
                        //  支付请求
                        PayReq msgPayReq = new PayReq();
                        msgPayReq.appId = appId;
                        msgPayReq.partnerId = partnerId;
                        msgPayReq.prepayId = prepayid;
                        msgPayReq.packageValue = "Sign=WXPay";
                        msgPayReq.nonceStr = noncestr;
                        msgPayReq.timeStamp = String.valueOf(timestamp);
                        msgPayReq.sign = sign;
                        // 发送请求
                        msgApi.sendReq(msgPayReq);
                        // 启动轮询线程
                        new ConfirmPayPollThread(ConfirmActivity.this, tradeId).start();
                    }
                });
            }
        };
        // 菜品锁定
        lockGoods(0, tradeId, new OrderAddCallback(this, orderCallback, tradeId, zoneId, couponId, feeFull));
    }

    /**
     * 微信支付请求
     * @param requestCode 请求码
     * @param feeStat 微信交易金额
     * @param callback 回调结果
     */
    public static void requestPayment(ConfirmActivity activity, final int requestCode, final int feeStat, final AppUtils.ResultCallback callback) {
        // 未登录
        if (activity.app.user == null) {
            activity.goToLogin();
            return;
        }
        final String postUrl = AppUtils.tradeUrl("/order_payment");
        try {
            //json请求
            JSONObject orderJson = new JSONObject();
            orderJson.put("appid", APP_ID);
            orderJson.put("openid", "");
            orderJson.put("region_id", activity.app.region.id);
            orderJson.put("uid", activity.app.user.id);
            orderJson.put("total_fee", activity.totalFee);
            orderJson.put("pay_fee", feeStat);
            orderJson.put("order_num", activity.orderNum);
            // 异步POST
            activity.app.apiClient.postAsync(postUrl, orderJson, activity, requestCode, new PaymentRetryCallback(activity, feeStat, callback));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 订单快递通知
     * @param requestCode 请求代码
     * @param tempId 交易流水号
     * @param orderNum 订单号
     * @param feeStat 支付费用
     */
    public static void sendExpresserNotify(ConfirmActivity activity, int requestCode, final String tempId, final String orderNum, final int feeStat) {
        // 未登录
        if (activity.app.user == null) {
            activity.goToLogin();
            return;
        }
        final String postUrl = AppUtils.miniappUrl("/region_expresser_notify");
        // 商品ID
        JSONArray ridArray = new JSONArray();
        // The goods list holds the rcggid of every item in checkoutGoods. The order follows
        // checkoutGoods.
        for(int i=0; i< activity.app.checkoutGoods.length(); i++) {
            JSONObject itemTemp = AppUtils.optJsonObjectAt(activity.app.checkoutGoods, i);
            int rcggid = AppUtils.optInt(itemTemp, "rcggid");
            ridArray.put(rcggid);
        }
        try {
            // JSON
            JSONObject noteJson = new JSONObject();
            noteJson.put("region_id", activity.app.region.id);
            noteJson.put("uid", activity.app.user.id);
            noteJson.put("temp_id", tempId);
            noteJson.put("form_id", "");
            noteJson.put("order_num", orderNum);
            // date, time and address are read without null checks, so all three must be set by the
            // time an order notice is sent.
            noteJson.put("year", activity.date.year);
            noteJson.put("month", activity.date.month);
            noteJson.put("day", activity.date.day);
            noteJson.put("hour", activity.time.hour);
            noteJson.put("minute", activity.time.minute);
            noteJson.put("consignee", activity.address.consignee);
            noteJson.put("phone", activity.address.phone);
            noteJson.put("address", activity.address.address);
            noteJson.put("pay_fee", feeStat);
            // The current payType is sent as "paytype", and expresser_id is always 0.
            noteJson.put("paytype", activity.payType);
            noteJson.put("expresser_id", 0);
            noteJson.put("goods", ridArray);
            // 异步
            activity.app.apiClient.postAsync(postUrl, noteJson, activity, requestCode, new ExpresserNotifyRetryCallback(activity, tempId, orderNum, feeStat));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新优惠券
     * @param requestCode 请求代码
     * @param couponId 优惠券ID
     */
    public static void updateCoupon(ConfirmActivity activity, int requestCode, int couponId) {
        // 未登录
        if (activity.app.user == null) {
            activity.goToLogin();
            return;
        }
        final String postUrl = AppUtils.miniappUrl("/coupon_update");
        try {
            //json请求
            JSONObject orderJson = new JSONObject();
            orderJson.put("region_id", activity.app.region.id);
            orderJson.put("uid", activity.app.user.id);
            orderJson.put("coupon_id", couponId);
            orderJson.put("flag", 1);
            // 异步POST
            activity.app.apiClient.postAsync(postUrl, orderJson, activity, requestCode, new ConfirmRetryCallback(activity, couponId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 微信支付结果
     * @param code 结果码
     */
    public static void onWxPayResult(ConfirmActivity activity, int code, final String tradeId) {
        // Success caps the wait counter at 200, resets the poll count and starts the status check;
        // every other outcome shows its tip and finishes after 5 seconds, with code 0 for a
        // communication error or denied authorisation and code 1 for a user cancel or anything
        // else.
        switch (code) {
            case BaseResp.ErrCode.ERR_OK: {
                //  重置检查次数
                activity.payCheckRetries = 0;
                if (activity.confirmWaitSeconds > 200) {
                    activity.confirmWaitSeconds = 200;
                }
                //  支付结果检查
                activity.checkPayStatus(0, tradeId);
                break;
            }
            case BaseResp.ErrCode.ERR_COMM: {
                //  返回提示
                activity.showTipThenFinish(0, R.string.wpay_fail_type, 5000);
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                //  用户取消
                activity.showTipThenFinish(1, R.string.wpay_fail_user_ccanel, 5000);
                break;
            }
            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                //  微信拒绝
                activity.showTipThenFinish(0, R.string.wpay_fail_deny, 5000);
                break;
            }
            default: {
                //  返回提示
                activity.showTipThenFinish(1, R.string.wpay_fail, 5000);
            }
        }
    }
}
