/*
 * Runs the shopping-cart screen. It loads the member's addresses and pickup stores, checks whether
 * the chosen address lies inside the current region, loads delivery dates, slots and cart lines,
 * and recomputes the totals shown under the list. Loading is a chain of asynchronous posts.
 * onHidden starts loadAddresses and loadRepurchase; loadAddresses then loads region stores,
 * showSelectedAddress hands the chosen address to checkAddressArea, and cart rows reach the list
 * through loadShopcart, loadGradeIds and fillAllGoodsInfo. The callbacks share state through
 * public fields such as selectedAddress, selectedDate, selectedTime, expressTimes and cartAdapter.
 * The buy button repeats the price rules of updateTotals, packs the chosen lines into JSON arrays
 * on the application object, and opens a confirmation activity after a dialog.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.ui.adapter.PriceItemAdapter;
import app.ui.adapter.ToggleItemAdapter;
import app.data.ApiResponse;
import app.data.ConsigneeAddress;
import app.data.DayLabel;
import app.data.DeliveryZone;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Location;
import app.data.PriceTier;
import app.data.Service;
import app.data.Sku;
import app.data.ScrollEvent;
import app.data.DeliveryTimeSlot;
import app.adapter.holder.AddressHolder;
import app.adapter.holder.GoodsDetailHolder;
import app.adapter.holder.StoreHolder;
import app.popup.AddressPopWindow;
import app.popup.BaseFragment;
import app.popup.ExpressPopup;
import app.popup.StorePopWindow;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;

import java.util.Date;
import java.util.LinkedList;

import net.renvodor.masses.AddressActivity;
import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.ConfirmActivity;
import net.renvodor.masses.GoodsActivity;
import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.MainActivity;
import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.indicator.HzViewIndicator;
import net.renvodor.masses.widget.BirdCheckBox;
import net.renvodor.masses.widget.BirdHScrollView;
import net.renvodor.masses.widget.BirdListView;
import net.renvodor.masses.widget.BirdScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物车
 */
@SuppressLint("ValidFragment")
public class ShopcartFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Views looked up once in onCreateView; every method that touches them assumes onCreateView
     * has already run.
     */
    public BirdListView goodsListView;
    public TextView countInfoView;
    public LinearLayout indexLayout;
    public LinearLayout goCategoryLayout;
    public LinearLayout contentLayout;
    public LinearLayout noDataLayout;
    public BirdScrollView contentScroll;
    public LinearLayout selectAddressLayout;
    public LinearLayout addressPanel;
    public LinearLayout addressAddPanel;
    public TextView addressAddView;
    public TextView deleteView;
    public BirdCheckBox selectAllCheck;
    public TextView addressNameView;
    public TextView addressPhoneView;
    public TextView addressView;
    public TextView addressSignView;
    public TextView expressFeeView;
    public TextView processeFeeView;
    public TextView repurchaseFeeView;
    public TextView buyView;
    public LinearLayout exchangeRegionLayout;
    public LinearLayout expressTimesLayout;
    public TextView expressTimesNameView;
    public TextView expressTitleView;
    public BirdHScrollView repurchaseScroll;
    public GridView repurchaseGrid;
    public HzViewIndicator repurchaseIndicator;
    public LinearLayout repurchaseTitleLayout;

    /**
     * The three popups are created on first use and reused afterwards, with fresh data passed to
     * each show call.
     */
    public AddressPopWindow addressPopup;
    public StorePopWindow storePopup;
    public ExpressPopup deliveryTimePopup;

    /**
     * Holds the cart lines in display order. updateTotals, resizeGoodsList and the buy handler
     * index goodsListView rows by the same positions as this adapter's items.
     */
    public ToggleItemAdapter cartAdapter;
    public PriceItemAdapter repurchaseAdapter; // 再次购买
    public ConsigneeAddress[] addresses; // 地址列表
    /**
     * Pickup stores for the region; the store popup indexes this array by the clicked holder's
     * position.
     */
    public Location[] stores;
    /**
     * The address used for pricing and checkout. It is either a member address (state below 1) or
     * a pickup store wrapped as an address with state 1, which skips the zone surcharge.
     */
    public ConsigneeAddress selectedAddress;
    /**
     * The last chosen pickup store. It is rebuilt from storeObject when a store is picked and
     * opens the store popup at that store.
     */
    public ConsigneeAddress pickupAddress;
    /**
     * Delivery slots for the region. updateDates treats the last element as the latest slot of the
     * day, so the array is read as ordered by start time.
     */
    public DeliveryTimeSlot[] expressTimes;

    /**
     * submitCartChange clears this before posting, and sets it again when the reply arrives or
     * when building the request throws.
     */
    public boolean idle = true; // 空闲，可提交购物车修改

    public TextView expressHomeView; // 送货上门
    public TextView expressPickView; // 自取自提
    /**
     * Written to express_address.dat together with the mode, so that a delivery choice keeps the
     * previously picked store.
     */
    public JSONObject storeObject; // 自取地址
    /**
     * Starts at -1 and is set through setExpressMode. onClick opens the store popup from the
     * address panel only when this is not 0 and the address is not a delivery address.
     */
    public int expressMode = -1; // 0-送货上门 1-自取

    /**
     * Incremented once per onReload call. At 300 the dates and slot order count are refreshed, and
     * opening the time popup resets it to 0.
     */
    public int tickCount = 0;
    /**
     * Rebuilt by updateDates. It holds today only when the order cutoff is before the last slot,
     * then one label per later day.
     */
    public LinkedList<DayLabel> dates = null; // 可显示日期
    public DayLabel selectedDate = null; // 选择日期
    public DeliveryTimeSlot selectedTime = null; // 选择时间

    // 决定加载指示器的位置
    public boolean collapsed = true;
    /**
     * setCartVisible sets this, and loadData then reruns the whole load chain through onHidden.
     */
    public boolean reloadPending = false;

    /**
     * Receives ScrollEvent messages from the scroll views whose handler field points here. Message
     * code 1002 moves the repurchase indicator and code 1001 records the vertical scroll of the
     * cart content.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1002:
                    ScrollEvent event = (ScrollEvent) msg.obj;
                    if (event.viewId == R.id.shopcart_hsv_repurchase) {
                        // Mirrors the horizontal scroll of the repurchase row onto its indicator
                        // so the indicator tracks the visible part.
                        repurchaseIndicator.setScrollX(event.scrollX);
                    }
                    break;
                case 1001:
                    event = (ScrollEvent) msg.obj;
                    if (event.viewId == R.id.shopcart_sv_content) {
                        // Keeps the content offset on the application object and turns off the
                        // activity's refresh while the cart content scrolls.
                        app.shopcartScrollY = event.scrollY;
                        ((MainActivity) getActivity()).disableRefresh();
                    }
                    break;
            }
        }
    };

    // 显示加载状态
    @Override
    public void setLoading(boolean loading) {
        // The margin is set only when showing, so hiding keeps the last placement. With
        // heightPixels 2000, a collapsed view gets a top margin of -1400 and an expanded one 400.
        if (loading) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loadingContainer.getLayoutParams();
            if (layoutParams != null) {
                DisplayMetrics dm = app.displayMetrics;
                int gap = collapsed ? -(int) (dm.heightPixels * 0.7) : (int) (dm.heightPixels * 0.2);
                layoutParams.setMargins(0, gap, 0, 0);
                loadingContainer.setLayoutParams(layoutParams);
            }
        }
        super.setLoading(loading);
    }

    // 更新合计
    public final void updateTotals(boolean updateAdapter) {
        // The first loop totals items that are available at the chosen slot and checked, leaving
        // out repurchase-priced items. The second loop uses that total to price repurchase items
        // and sums pay, discount and processing fees. Fees are integer amounts in hundredths, as
        // the divisions by 100 for display show.
        int expressFee;
        String expressHint;
        // A base fee applies only above 10. The hint shows it divided by 100 with integer
        // division, so 1550 is shown as 15.
        if (app.region.expressFeeBase > 10) {
            expressFee = app.region.expressFeeBase;
            expressHint = getResources().getString(R.string.express_base_fee).replace("{{a}}", String.valueOf(app.region.expressFeeBase / 100));
        } else {
            expressHint = "";
            expressFee = 0;
        }
        LinkedList<Goods> inputData = cartAdapter.items;
        LinkedList<Goods> outputData = new LinkedList<>();
        // Without a chosen slot, hour and minute stay -1 and the day offset is 0; these are passed
        // to computeStatus as they are.
        int hour = -1;
        int minute = -1;
        DeliveryTimeSlot slot = selectedTime;
        if (slot != null) {
            hour = slot.hour;
            minute = slot.minute;
        }
        short dayOffset = selectedDate != null ? selectedDate.dayOffset : 0;
        // 得到商品总价
        int productPayFee = 0;
        for (int i = 0; inputData != null && i < inputData.size(); ++i) {
            Goods item = inputData.get(i);
            if (item.computeStatus(dayOffset, hour, minute) == 0 && item.expanded) {
                if (item.priceMode == 66 && item.prepPrice > 0) {
                    productPayFee += item.getPrepPrice();
                } else if (item.priceMode == 88 && item.originalPrice > 0) {
                    productPayFee += item.getOriginPrice();
                } else if (item.repurPrice <= 0 || item.repurLimit <= 0) {
                    productPayFee += item.getDisplayPrice();
                }
            }
            // With updateAdapter set, every item, available or not, is copied into the new list,
            // so the adapter keeps the same lines in the same order.
            if (updateAdapter) {
                outputData.add(item);
            }
        }
        // 计算商品提交总价
        int count = 0;
        int selected = 0;
        int payFee = 0;
        int discountFee = 0;
        int processeFee = 0;
        // This loop tests item.status directly instead of calling computeStatus again.
        for (int i = 0; inputData != null && i < inputData.size(); ++i) {
            Goods item = inputData.get(i);
            if (item.status != 0) {
                continue;
            }
            // count is the number of available lines and selected the number of those that are
            // checked; unavailable lines affect neither.
            count++;
            if (item.expanded) {
                if (item.priceMode == 66 && item.prepPrice > 0) {
                    payFee += item.getPrepPrice();
                } else if (item.priceMode == 88 && item.originalPrice > 0) {
                    payFee += item.getOriginPrice();
                } else if (item.repurPrice > 0 && item.repurLimit > 0) {
                    // The repurchase price is computed against productPayFee and is used only when
                    // below the display price, with the gap added to the discount. For example,
                    // display 1200 and repurchase 900 add 900 to payFee and 300 to discountFee.
                    int itemFee = item.getRepurPrice(productPayFee);
                    int originFee = item.getDisplayPrice();
                    if (originFee > itemFee) {
                        payFee += itemFee;
                        discountFee += (originFee - itemFee);
                    } else {
                        payFee += originFee;
                    }
                } else {
                    payFee += item.getDisplayPrice();
                }
                // 加工价格
                int processeFeeAdd = 0;
                // The processing choice lives only in the row view: child i's holder supplies the
                // services, and only the first checked one counts. An item without a laid-out row
                // adds no processing fee.
                View pv = goodsListView.getChildAt(i);
                if (pv != null) {
                    GoodsDetailHolder vh = (GoodsDetailHolder) pv.getTag();
                    if (vh != null && vh.processAdapter != null) {
                        LinkedList<Service> services = vh.processAdapter.items;
                        for (int j = 0; services != null && j < services.size(); j++) {
                            Service s = services.get(j);
                            if (s.checked) {
                                processeFeeAdd = s.price;
                                break;
                            }
                        }
                    }
                }
                processeFee += processeFeeAdd;
                selected++;
            }
        }
        // Select-all is ticked only when at least one line is available and all available lines
        // are checked. For example, 3 available with 3 checked ticks it, while 0 available leaves
        // it clear.
        selectAllCheck.setChecked(selected > 0 && count == selected);
        deleteView.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        // 刷新列表
        if (updateAdapter) {
            // The new list holds the same Goods objects; swapping it in and notifying redraws rows
            // whose status may have changed.
            cartAdapter.items = outputData;
            cartAdapter.notifyDataSetChanged();
        }
        // 计算配送费
        if (selectedTime == null) {
            expressHint = getResources().getString(R.string.shopcart_not_in);
            expressFee = 0;
        } else if (selectedTime.priority <= 0) {
            // The surcharge applies only to a delivery address (state below 1) inside the current
            // region, with a positive zone fee and a subtotal under the zone minimum. For example,
            // chargeMin 3000, chargeFee 500 and payFee 2500 add 500, and the hint shows 30 and 5.
            if (payFee > 0 && selectedAddress != null && selectedAddress.matchesRegion(app.region.id)) {
                if (selectedAddress.state < 1) {
                    if (selectedAddress.zone.chargeFee > 0 && payFee < selectedAddress.zone.chargeMin) {
                        expressFee += selectedAddress.zone.chargeFee;
                        String feeX = getResources().getString(R.string.express_not_reach)
                                .replace("{{a}}", String.valueOf(selectedAddress.zone.chargeMin / 100))
                                .replace("{{b}}", String.valueOf(selectedAddress.zone.chargeFee / 100));
                        // The surcharge text is appended to the base-fee hint, separated by a
                        // comma only when a hint already exists.
                        expressHint = expressHint + (expressHint.length() > 0 ? "," : "") + feeX;
                    }
                }
            }
        } else {
            expressHint = getResources().getString(R.string.express_merged);
            expressFee = 0;
        }
        // The total shown in the count line adds goods, processing and express fees. The
        // repurchase discount is already inside payFee and is not subtracted again.
        int totalFee = payFee + processeFee + expressFee;
        // 更新显示
        String countX = getResources().getString(R.string.shopcart_count)
                .replace("{{a}}", String.valueOf(selected))
                .replace("{{b}}", AppUtils.formatPrice(totalFee));
        countInfoView.setText(countX);
        String yuanStr = getResources().getString(R.string.money_yuan);
        String rmbStr = getResources().getString(R.string.money_rmb);
        String sysT = getResources().getString(R.string.sys_t);
        // 配送费
        String expressMsg = expressHint + (expressHint.length() > 0 ? "," + sysT : "") + rmbStr
                + AppUtils.formatDecimal(expressFee / 100, 0) + yuanStr;
        expressFeeView.setText(expressMsg);
        // 加工价格
        processeFeeView.setText(rmbStr + AppUtils.formatDecimal(processeFee / 100, 0) + yuanStr);
        // 再次购买优惠
        repurchaseFeeView.setText(rmbStr + AppUtils.formatPrice(discountFee) + yuanStr);
    }

    // 根据列表项高度设置列表高度
    public final void resizeGoodsList(boolean goTop) {
        cartAdapter.getCount();
        DisplayMetrics dm = app.displayMetrics;
        ViewGroup.LayoutParams llp = goodsListView.getLayoutParams();
        // Heights are summed from each Goods' getItemHeight plus 25 and scaled by density. For
        // example, two items of 120 at density 2 give (240 + 25) * 2 = 530 pixels, so the list
        // shows every row inside the outer scroll view.
        int itemHeights = 0;
        LinkedList<Goods> items = cartAdapter.items;
        for (int i = 0; i < items.size(); ++i)
            itemHeights += items.get(i).getItemHeight();
        llp.height = (int) (dm.density * (itemHeights + 25));
        goodsListView.setLayoutParams(llp);
        // goTop is true after a full reload in fillAllGoodsInfo, which scrolls the page back to
        // its top.
        if (goTop)
            contentScroll.smoothScrollTo(0, 0);
    }

    @Override
    public void onVisible() {
    }

    // 加载数据
    @Override
    public void onHidden() {
        ((MainActivity) getActivity()).onLoadFailed(0);
        setLoading(true);
        if (app.processeGoods == null || app.processeGoods.length < 1)
            app.loadProcesseGoods(); // 加工价格
        loadAddresses(0); // 会员地址
        loadRepurchase(0); // 再次购买
    }

    @Override
    public void loadData() {
        // Reloads only after setCartVisible has marked the view, so repeated calls without a cart
        // change do nothing.
        if (reloadPending)
            onHidden();
    }

    // 定时刷新配送时间
    @Override
    public void onReload() {
        // Each call counts one tick. At 300 the tick counter restarts and the date list and the
        // slot's order count are refreshed on the UI thread, since they update views.
        if (tickCount >= 300) {
            tickCount = 0;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDates(false); // 更新日期状态
                    countRegionOrders(0, new AppUtils.ResultCallback() {
                        @Override
                        public void onResult(int result, JSONArray datas, JSONObject ext) {
                            // The count from the server becomes the slot's priority, then totals
                            // and list height are recomputed with the refreshed adapter.
                            selectedTime.priority = result;
                            updateTotals(true);
                            resizeGoodsList(false);
                        }
                    }); // 统计时段单数
                }
            });
        }
        // 时间选择窗口显示过久时自动关闭
        if (deliveryTimePopup != null && deliveryTimePopup.shown
                && (int) (System.currentTimeMillis() / 1000L) >= deliveryTimePopup.lastShownTime + 120) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deliveryTimePopup.close();
                }
            });
        }
        tickCount++;
    }

    // 提交购物车数量修改或移除
    public final void submitCartChange(final int position, final Goods goods, final double rate, final boolean isRemove) {
        // Marks the page busy before any request is built.
        idle = false; // 锁定页面
        if (app.user == null) {
            openLogin();
            return;
        }
        // Sends the new quantity as count along with the line's goods position, group id and
        // saleMax. The server's reply decides the final count.
        String url = AppUtils.tradeUrl("/shopcart_do");

        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("goods_id", goods.position);
            params.put("rcggid", goods.groupId);
            params.put("uid", app.user.id);
            params.put("count", rate);
            params.put("salemax", goods.saleMax);
            app.apiClient.postAsync(url, params, getActivity(), 0, new HttpUtils.ResultCallback() {

                @Override
                public void onResult(ApiResponse result) {
                    // A result of 0 means success; the count in the reply is written back to the
                    // Goods, whether the line was removed or changed.
                    if (result.result == 0) {
                        goods.rate = AppUtils.optDouble(result.json, "count");
                        // A removed line is dropped from the adapter list; when the list becomes
                        // empty the empty-cart layout replaces the content.
                        if (isRemove) {
                            showToast(R.string.shopcart_data_removed, Toast.LENGTH_LONG);
                            LinkedList<Goods> items = cartAdapter.items;
                            if (items != null) {
                                items.remove(goods);
                                cartAdapter.notifyDataSetChanged();
                            }
                            // 空购物车
                            if (cartAdapter.getCount() < 1)
                                setCartVisible(false);
                        } else {
                            // A changed quantity can change availability, so the status is
                            // recomputed for the current slot before the row at position is
                            // replaced.
                            int hour = -1;
                            int minute = -1;
                            DeliveryTimeSlot slot = selectedTime;
                            if (slot != null) {
                                hour = slot.hour;
                                minute = slot.minute;
                            }
                            short dayOffset = selectedDate != null ? selectedDate.dayOffset : 0;
                            goods.computeStatus(dayOffset, hour, minute);
                            cartAdapter.replaceItem(goods, position);
                        }
                        // The adapter list is not rebuilt here because it was already updated
                        // above.
                        updateTotals(false);
                        resizeGoodsList(false);
                    } else {
                        // On a non-zero result only a toast is shown; the local Goods keeps its
                        // previous count.
                        showToast(R.string.shopcart_data_error, Toast.LENGTH_LONG);
                    }
                    idle = true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            idle = true;
        }
    }

    // 显示购物车内容或空提示
    public final void setCartVisible(boolean visible) {
        // Exactly one of the content and empty layouts is shown, and the index layout follows the
        // content.
        contentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        indexLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(!visible ? View.VISIBLE : View.GONE);
        // Both flags are set in either case, so the next loading indicator sits in the collapsed
        // spot and the next loadData call reloads everything.
        collapsed = true;
        reloadPending = true;
        setLoading(false);
    }

    // 更新日期列表
    public final void updateDates(boolean updateHeader) {
        // The list is replaced first, so with no slots the dates stay empty and the earlier
        // selectedDate and selectedTime are left as they were.
        dates = new LinkedList<DayLabel>();
        if (expressTimes == null || expressTimes.length < 1)
            return;
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        int year = now.year;
        int month = now.month + 1;
        int day = now.monthDay;
        // The cutoff is the current minute of the day plus the region's timeBuy minutes. For
        // example, 14:30 with timeBuy 60 gives 930.
        int todayCutoff = now.hour * 60 + now.minute + app.region.timeBuy;
        DeliveryTimeSlot last = expressTimes[expressTimes.length - 1];
        // Today is listed only if the cutoff falls before the start of the last slot. For example,
        // a last slot at 20:00 is 1200, which is above 930, so today is kept.
        if (todayCutoff < last.hour * 60 + last.minute) {
            DayLabel today = new DayLabel(getActivity(), year, month, day);
            dates.add(today);
        }
        // 按日偏移量添加日期
        boolean dateSelected = false;
        // Adds labels for day offsets 1 up to expressDays - 1, counted in 24-hour steps from now.
        // Only these later days are checked against the current selection; a selected today falls
        // back to dates.get(0), which is today whenever today is listed.
        for (int i = 1; i < app.region.expressDays; ++i) {
            Date date = new Date(System.currentTimeMillis() + 86400000 * i);
            DayLabel dayLabel = new DayLabel(getActivity(), date);
            dates.add(dayLabel);
            if (!dateSelected && selectedDate != null && selectedDate.isSameDay(dayLabel))
                dateSelected = true;
        }
        // 设置选中日期，默认选择第一个日期
        if (!dateSelected) {
            // The list is empty when today is past the cutoff and expressDays is 1 or less; the
            // selection then becomes null.
            if (dates.size() > 0)
                selectedDate = dates.get(0);
            else
                selectedDate = null;
        }
        // 筛选可显示时段
        LinkedList<DeliveryTimeSlot> slots = new LinkedList<DeliveryTimeSlot>();
        // Without a date no slot can be chosen; totals are recomputed here only when no header
        // update was asked for.
        if (selectedDate == null) {
            selectedTime = null;
            if (!updateHeader)
                updateTotals(true);
            updateExpressTimeText();
            return;
        }
        // The earlier slot is matched by clock time in minutes, so it survives a change of day
        // when the same time is offered.
        int selectedMinute = 0; // 已选时段的时间点
        int slotMinute = 0;
        if (selectedTime != null)
            selectedMinute = selectedTime.hour * 60 + selectedTime.minute;
        boolean hasSelectedTime = false;
        for (int i = 0; i < expressTimes.length; ++i) {
            slotMinute = expressTimes[i].hour * 60 + expressTimes[i].minute;
            // For today only slots starting at or after the cutoff are offered. For example, with
            // cutoff 930, slots at 900, 960 and 1200 leave 960 and 1200; later days offer every
            // slot.
            if (selectedDate.dayOffset < 1) { // 今天，且可订购时段
                if (slotMinute >= todayCutoff) {
                    slots.add(expressTimes[i]);
                    if (!hasSelectedTime && selectedTime != null && selectedMinute == slotMinute) {
                        hasSelectedTime = true;
                    }
                }
            } else { // 非今天
                slots.add(expressTimes[i]);
                if (!hasSelectedTime && selectedTime != null && selectedMinute == slotMinute) {
                    hasSelectedTime = true;
                }
            }
        }
        // The earlier slot is kept if it is still offered; otherwise the first offered slot is
        // used, or null when none remains.
        if (!hasSelectedTime)
            selectedTime = slots.size() > 0 ? slots.get(0) : null;
        // With updateHeader set, only the order count is refreshed, asynchronously, and totals are
        // not recomputed here; otherwise totals and the adapter are refreshed at once.
        if (updateHeader) {
            // 异步统计时段单数
            countRegionOrders(0, new AppUtils.ResultCallback() {
                @Override
                public void onResult(int result, JSONArray datas, JSONObject ext) {
                    selectedTime.priority = result;
                }
            });
        } else {
            updateTotals(true);
        }
        updateExpressTimeText(); // 更新头部
    }

    // 填充地址面板
    public final void showSelectedAddress(boolean exchanged, boolean updateHeader) {
        // Requires selectedAddress to be non-null. The panel swaps from the add prompt to the
        // filled address before the area check runs.
        addressAddPanel.setVisibility(View.GONE);
        addressPanel.setVisibility(View.VISIBLE);
        addressNameView.setText(selectedAddress.consignee);
        addressPhoneView.setText(selectedAddress.maskedPhone);
        addressView.setText(selectedAddress.address);
        // 检测配送范围是否被包含
        checkAddressArea(selectedAddress, exchanged, updateHeader, 0);
    }

    // 更新头部配送时间提示
    public void updateExpressTimeText() {
        // The checks run in order and the first that fails picks an orange message: no address,
        // out of region, no slots or dates, then no chosen date or slot. Only when all pass is the
        // date and slot label shown in green.
        String timeString;
        int colorRes = getActivity().getResources().getColor(R.color.cr_green);
        if (selectedAddress == null || addresses == null) {
            timeString = getActivity().getResources().getString(R.string.express_times_no_address);
            colorRes = getActivity().getResources().getColor(R.color.cr_orange);
        } else if (!selectedAddress.matchesRegion(app.region.id)) {
            timeString = getActivity().getResources().getString(R.string.shopcart_not_in);
            colorRes = getActivity().getResources().getColor(R.color.cr_orange);
        } else if (expressTimes == null || expressTimes.length < 1 || dates == null || dates.size() < 1) {
            timeString = getActivity().getResources().getString(R.string.express_times_no_datas);
            colorRes = getActivity().getResources().getColor(R.color.cr_orange);
        } else if (selectedDate == null || selectedTime == null) {
            timeString = getActivity().getResources().getString(R.string.express_times_no_date);
            colorRes = getActivity().getResources().getColor(R.color.cr_orange);
        } else {
            timeString = selectedDate.label + " " + selectedTime.label;
        }
        expressTimesNameView.setText(timeString);
        expressTimesNameView.setTextColor(colorRes);
    }

    // 打开地址列表
    public void showAddressPopup() {
        // The window is built once with its click handler; later calls pass the current address
        // array to show.
        if (addressPopup != null) {
            addressPopup.show(getContext(), addresses, app.displayMetrics.density);
        } else {
            addressPopup = new AddressPopWindow(getContext(), new View.OnClickListener() {
                // 地址列表窗口项目点击处理
                @Override
                public void onClick(View v) {
                    addressPopup.dismiss();
                    AddressHolder holder = (AddressHolder) v.getTag();
                    if (holder == null)
                        return;
                    if (addresses == null)
                        return;
                    // The holder's position indexes the addresses array; picking the address
                    // already in use changes nothing.
                    ConsigneeAddress itemAddress = addresses[holder.position];
                    if (itemAddress == null)
                        return;
                    if (selectedAddress != null && selectedAddress.id == itemAddress.id)
                        return;
                    selectedAddress = itemAddress;
                    // Picking a member address always switches to delivery mode.
                    setExpressMode(0); // 选择送货上门
                    // 保存到本地，保存送货上门、自取模式状态，及当前选择
                    JSONObject tempObject = new JSONObject();
                    try {
                        tempObject.put("type", 0);
                        if (storeObject != null)
                            tempObject.put("store", storeObject);
                        AppUtils.writeObjectToFile(getContext(), tempObject.toString(), "express_address.dat", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // exchanged is true here, so a successful in-region check also calls
                    // app.updateAddress with this address id.
                    showSelectedAddress(true, false); // 设置选择地址
                }
            }, addresses, app.displayMetrics.density);
        }
    }

    // 打开自取门店列表
    public void showStorePopup() {
        // The popup is anchored on the last pickup store, else on the current address, else on
        // nothing.
        ConsigneeAddress address = pickupAddress != null ? pickupAddress : selectedAddress != null ? selectedAddress : null;
        if (storePopup != null) {
            storePopup.show(getContext(), stores, address, app.displayMetrics.density);
        } else {
            storePopup = new StorePopWindow(getContext(), new View.OnClickListener() {
                // 门店项目点击，更新自提信息
                @Override
                public void onClick(View v) {
                    storePopup.dismiss();
                    StoreHolder holder = (StoreHolder) v.getTag();
                    if (holder == null)
                        return;
                    if (stores == null)
                        return;
                    // The holder's position indexes the stores array; a store whose id equals the
                    // current address id counts as already chosen.
                    Location itemAddress = stores[holder.position];
                    if (itemAddress == null)
                        return;
                    if (selectedAddress != null && selectedAddress.id == itemAddress.id)
                        return;
                    // 标记更换门店取货地址
                    selectedAddress = new ConsigneeAddress(itemAddress, holder.title, holder.subtitle);
                    selectedAddress.state = 1;
                    setExpressMode(1); // 选择自提
                    // 保存到本地，保存送货上门、自取模式状态，及当前选择
                    JSONObject tempObject = new JSONObject();
                    try {
                        // The saved record stores type 1 and the store's title, subtitle and id.
                        // The same object becomes storeObject and pickupAddress, so the next popup
                        // opens on this store.
                        tempObject.put("type", 1);
                        JSONObject storeTemp = new JSONObject();
                        storeTemp.put("consignee", holder.title);
                        storeTemp.put("phone", holder.subtitle);
                        storeTemp.put("id", itemAddress.id);
                        tempObject.put("store", storeTemp);
                        storeObject = storeTemp; // 记录自取地址
                        pickupAddress = new ConsigneeAddress(storeTemp);
                        AppUtils.writeObjectToFile(getContext(), tempObject.toString(), "express_address.dat", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // exchanged is false, so a pickup choice does not call app.updateAddress.
                    showSelectedAddress(false, false); // 设置自提地址
                }
            }, stores, address, app.displayMetrics.density);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1031 the code extra picks the next step. 22 switches the main page to
        // 0; any other positive value, less one, becomes the type of an OrderActivity (code 3
        // opens it with type 2); 0 or no data reloads the cart.
        if (requestCode == 1031) {
            int code = data != null ? data.getIntExtra("code", 0) : 0;
            if (code == 22) {
                ((MainActivity) getActivity()).switchPage(0);
                return;
            }
            if (code > 0) {
                code--;
                Intent orderIntent = new Intent(getActivity().getApplicationContext(), OrderActivity.class);
                orderIntent.putExtra("type", code);
                startActivity(orderIntent);
                return;
            }
            onHidden();
            return;
        }
        // Request code 1036 comes from openGoodsDetail; a positive result extra switches the main
        // page to 2.
        if (requestCode == 1036 && data != null && data.getIntExtra("result", 0) > 0) {
            ((MainActivity) getActivity()).switchPage(2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The checkbox is flipped by hand and its new state is read back. Only available lines
            // take that state; unavailable lines keep their own check.
            case R.id.shopcart_check_select_all: { // 选择全部
                selectAllCheck.setChecked(!selectAllCheck.isChecked());
                boolean checkedAll = selectAllCheck.isChecked();
                LinkedList<Goods> inDatas = cartAdapter.items;
                LinkedList<Goods> outDatas = new LinkedList<>();
                for (int i = 0; inDatas != null && i < inDatas.size(); ++i) {
                    Goods item = inDatas.get(i);
                    if (item.status == 0) {
                        item.expanded = checkedAll;
                    }
                    outDatas.add(item);
                }
                cartAdapter.items = outDatas;
                cartAdapter.notifyDataSetChanged();
                // The list is already swapped, so totals are recomputed without rebuilding the
                // adapter again.
                resizeGoodsList(false);
                updateTotals(false);
                return;
            }
            case R.id.shopcart_lyo_address_panel:
            case R.id.shopcart_lyo_seladdr: { // 地址面板
                // Without addresses or a current address the panel does nothing.
                if (addresses == null || selectedAddress == null) {
                    return;
                }
                // A pickup address in a mode other than delivery opens the store list; otherwise
                // the switch falls through to showAddressPopup after it.
                if (selectedAddress.state != 0 && expressMode != 0) { // 自提模式
                    showStorePopup();
                    return;
                }
                // 默认送货上门
                break;
            }
            case R.id.shopcart_lyo_exchange_region: { // 更换商圈
                String exchangeTitle = getResources().getString(R.string.menu_list_region);
                String exchangeMsg = getResources().getString(R.string.shopcart_address_exchange_msg);
                String exchangePositive = getResources().getString(R.string.sys_yes);
                String exchangeNagetive = getResources().getString(R.string.sys_cancel);
                // Changing the region is left to the listeners given to the confirm dialog.
                app.showConfirmDialog(exchangePositive, exchangeNagetive, exchangeTitle, exchangeMsg,
                        new ShopcartRegionConfirmListener(this), new ShopcartRegionCancelListener(this),
                        getActivity(), R.drawable.ic_ask);
                return;
            }
            case R.id.shopcart_lyo_express_times: { // 运送时间区域：弹出时间选择器
                // Dates and slots are rebuilt before the checks, so the popup gets the current
                // list and totals match it.
                updateDates(false);
                if (selectedAddress == null) {
                    showToast(R.string.express_times_address_add, Toast.LENGTH_SHORT);
                    return;
                }
                if (!selectedAddress.matchesRegion(app.region.id)) {
                    showToast(R.string.express_times_not_in, Toast.LENGTH_SHORT);
                    return;
                }
                if (expressTimes != null && expressTimes.length >= 1) {
                    if (dates != null && dates.size() >= 1) {
                        // Opening the popup restarts the tick count, so the periodic refresh waits
                        // another 300 ticks.
                        tickCount = 0;
                        if (deliveryTimePopup != null) {
                            deliveryTimePopup.show(app.region.timeBuy, selectedDate, selectedTime, dates, getContext(), expressTimes, 500);
                            return;
                        }
                        deliveryTimePopup = new ExpressPopup(app.region.timeBuy, selectedDate, selectedTime, dates, getContext(), expressTimes, new ShopcartExpressListener(this));
                        return;
                    }
                    // Slots exist but no date can be offered, so the slots are cleared and the
                    // no-data toast shown.
                    expressTimes = null;
                }
                showToast(R.string.express_times_no_datas, Toast.LENGTH_SHORT);
                return;
            }
            case R.id.shopcart_lyo_go_category: // 去选购
                ((MainActivity) getActivity()).switchPage(1);
                return;
            case R.id.shopcart_tv_address_add: { // 添加地址
                if (app.user == null) {
                    openLogin();
                    return;
                }
                Activity activity = getActivity();
                Intent intent = new Intent(activity.getApplicationContext(), AddressActivity.class);
                intent.putExtra("uid", app.user.id);
                startActivity(intent);
                return;
            }
            case R.id.shopcart_tv_buy: { // 购买
                // A positive region flag blocks checkout with a toast.
                if (app.region.flag > 0) {
                    showToast(R.string.shopcart_paush, Toast.LENGTH_LONG);
                    return;
                }
                if (selectedAddress == null) {
                    showToast(R.string.express_times_no_address, Toast.LENGTH_LONG);
                    return;
                }
                if (selectedDate == null || selectedTime == null) {
                    showToast(R.string.express_times_no_date, Toast.LENGTH_LONG);
                    return;
                }
                // expressFeeTotal starts as the region's fee and is zeroed only for a merged slot.
                // expressFee follows the same base-fee rule as updateTotals.
                int expressFeeTotal = app.region.expressFee;
                int expressFee = 0;
                if (app.region.expressFeeBase > 10) {
                    expressFee = app.region.expressFeeBase;
                }
                LinkedList<Goods> allCart = cartAdapter.items;
                int hour = -1;
                int minute = -1;
                DeliveryTimeSlot slot = selectedTime;
                if (slot != null) {
                    hour = slot.hour;
                    minute = slot.minute;
                }
                LinkedList<PriceTier> priceTiers = new LinkedList<PriceTier>();
                JSONArray processArray = new JSONArray(); // 加工服务
                JSONArray goodsArray = new JSONArray(); // 赠送商品
                short dayOffset = selectedDate != null ? selectedDate.dayOffset : 0;

                // 第一遍计算商品提交总价（用于计算再次购买的提交价格）
                int itemPayFee = 0;
                for (int i = 0; allCart != null && i < allCart.size(); ++i) {
                    Goods item = allCart.get(i);
                    if (item.computeStatus(dayOffset, hour, minute) != 0 || !item.expanded) {
                        continue;
                    }
                    int itemFee;
                    if (item.priceMode == 66 && item.prepPrice > 0) {
                        itemFee = item.getPrepPrice();
                    } else if (item.priceMode == 88 && item.originalPrice > 0) {
                        itemFee = item.getOriginPrice();
                    } else if (item.repurPrice > 0 && item.repurLimit > 0) {
                        continue;
                    } else {
                        itemFee = item.getDisplayPrice();
                    }
                    itemPayFee += itemFee;
                }
                // 第二遍
                boolean hasOptions = false; // 存在可选优惠或赠品
                int count = 0;
                int goodsFee = 0; // 所有选中的商品总价
                int goodsFeeTrue = 0;
                int landFee = 0;
                int processeFee = 0;
                for (int i = 0; allCart != null && i < allCart.size(); ++i) {
                    Goods item = allCart.get(i);
                    if (item.computeStatus(dayOffset, hour, minute) != 0 || !item.expanded) {
                        continue;
                    }
                    // linePrice is the unit price sent with the order line, while itemFee is the
                    // line's amount used in the totals; both follow the same precedence as
                    // updateTotals.
                    int itemFee = item.getDisplayPrice();
                    int linePrice = item.price;
                    if (item.priceMode == 66 && item.prepPrice > 0) {
                        itemFee = item.getPrepPrice();
                        linePrice = item.prepPrice;
                    } else if (item.priceMode == 88 && item.originalPrice > 0) {
                        itemFee = item.getOriginPrice();
                        linePrice = item.originalPrice;
                    } else if (item.repurPrice > 0 && item.repurLimit > 0) {
                        // A repurchase price is used only when it is below the display price. For
                        // example, display 1200 and repurchase 900 gives itemFee 900, and the order
                        // line's price is the repurchase price; otherwise the display price stays.
                        int repurFee = item.getRepurPrice(itemPayFee);
                        if (itemFee > repurFee) {
                            linePrice = item.repurPrice;
                            itemFee = repurFee;
                        }
                    }
                    goodsFee += itemFee;
                    // goodsFeeTrue adds only the lines whose coupon is positive.
                    if (item.coupon > 0) {
                        goodsFeeTrue += itemFee;
                    }
                    // landRate is a percentage capped at the full amount. For example, itemFee
                    // 1000 with landRate 30 adds 300, integer division drops remainders, and 100
                    // or more adds the whole amount.
                    if (item.landRate > 0) {
                        if (item.landRate >= 100) {
                            landFee += itemFee;
                        } else {
                            landFee += itemFee * item.landRate / 100;
                        }
                    }
                    if (item.discountCount() > 0)
                        hasOptions = true;
                    if (item.skuCount() > 0)
                        hasOptions = true;
                    // 获取选中的加工服务
                    Service selectService = null;
                    // As in updateTotals, the first checked service in row i's holder is used. Its
                    // limit and quantity fields fill goods_id and rcggid, and its price is added
                    // to the processing fee.
                    View pv = goodsListView.getChildAt(i);
                    if (pv != null) {
                        GoodsDetailHolder vh = (GoodsDetailHolder) pv.getTag();
                        if (vh != null && vh.processAdapter != null) {
                            LinkedList<Service> selectServices = vh.processAdapter.items;
                            for (int j = 0; selectServices != null && j < selectServices.size(); j++) {
                                Service service = selectServices.get(j);
                                if (service.checked) {
                                    selectService = service;
                                    break;
                                }
                            }
                        }
                    }
                    if (selectService != null) {
                        processeFee += selectService.price;
                        JSONObject object = new JSONObject();
                        try {
                            object.put("region_id", app.region.id);
                            object.put("goods_id", selectService.limit);
                            object.put("rcggid", selectService.quantity);
                            object.put("price", selectService.price);
                            processArray.put(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // 获取选中的赠送商品
                    Sku selectSku = null;
                    // The first selected gift SKU in the same row is sent with the line's goods
                    // position and the SKU's group id, position and value.
                    pv = goodsListView.getChildAt(i);
                    if (pv != null) {
                        GoodsDetailHolder vh = (GoodsDetailHolder) pv.getTag();
                        if (vh != null && vh.giftAdapter != null) {
                            LinkedList<Sku> selectSkus = vh.giftAdapter.items;
                            for (int j = 0; selectSkus != null && j < selectSkus.size(); j++) {
                                Sku sku = selectSkus.get(j);
                                if (sku.selected) {
                                    selectSku = sku;
                                    break;
                                }
                            }
                        }
                    }
                    if (selectSku != null) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("region_id", app.region.id);
                            object.put("goods_id", item.position);
                            object.put("rcggid", selectSku.groupId);
                            object.put("gift_id", selectSku.position);
                            object.put("value", selectSku.value);
                            goodsArray.put(object);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    count++;
                    // Each chosen line becomes a PriceTier from its group id, goods position,
                    // count, supplier and line price, and is written out below.
                    PriceTier priceTier = new PriceTier(item.groupId, item.position, 0, item.rate, item.supplierId, linePrice);
                    priceTiers.add(priceTier);
                }
                // With no available checked line, checkout stops here.
                if (count < 1) {
                    showToast(R.string.confirm_sel, Toast.LENGTH_LONG);
                    return;
                }

                // 商品数据
                JSONArray priceArray = new JSONArray();
                // One JSON object per chosen line goes into the checkout array, keyed for the
                // checkout endpoint.
                for (int i = 0; i < priceTiers.size(); ++i) {
                    PriceTier priceTier = priceTiers.get(i);
                    JSONObject object = new JSONObject();
                    try {
                        object.put("region_id", app.region.id);
                        object.put("goods_id", priceTier.max);
                        object.put("rcggid", priceTier.min);
                        object.put("count", priceTier.rate);
                        object.put("price", priceTier.flag);
                        object.put("supplier_id", priceTier.level);
                        object.put("express_fee", priceTier.price);
                        priceArray.put(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 配送费
                if (selectedTime.priority > 0) { // 已有同时段订单，合并配送
                    expressFeeTotal = 0;
                    expressFee = 0;
                } else if (goodsFee > 0 && selectedAddress.matchesRegion(app.region.id)) {
                    if (selectedAddress.state < 1) {
                        if (selectedAddress.zone.chargeFee > 0 && goodsFee < selectedAddress.zone.chargeMin) {
                            expressFee += selectedAddress.zone.chargeFee;
                        }
                    }
                }
                // pay_fee and total_fee carry the same value; the confirm screen gets goods,
                // processing and express parts separately.
                int totalPrice = processeFee + goodsFee + expressFee;

                // 跳转到下单页面
                Intent confirmIntent = new Intent(getActivity().getApplicationContext(), ConfirmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("date", selectedDate);
                bundle.putSerializable("time", selectedTime);
                bundle.putSerializable("address", selectedAddress);
                // The JSON arrays travel on the application object; only the date, slot, address
                // and scalar fees go in the intent.
                app.checkoutGoods = priceArray;
                app.checkoutProcesses = processArray;
                app.checkoutGifts = goodsArray;
                confirmIntent.putExtras(bundle);
                confirmIntent.putExtra("buy_type", 0);
                confirmIntent.putExtra("total_fee", totalPrice);
                confirmIntent.putExtra("goods_fee", goodsFee);
                confirmIntent.putExtra("pay_fee", totalPrice);
                confirmIntent.putExtra("goods_fee_true", goodsFeeTrue);
                confirmIntent.putExtra("land_fee", landFee);
                confirmIntent.putExtra("express_fee", expressFee);
                confirmIntent.putExtra("express_fee_get", 0);
                confirmIntent.putExtra("processe_fee", processeFee);
                confirmIntent.putExtra("express_fee_total", expressFeeTotal);
                String confirmTitle = getResources().getString(R.string.confirm_title);
                String confirmMsg = getResources().getString(R.string.confirm_ask0);
                String confirmPositive = getResources().getString(R.string.sys_yes);
                String confirmNagetive = getResources().getString(R.string.sys_cancel);
                // ConfirmIntentListener receives the prepared intent and the hasOptions flag; the
                // intent is not started here.
                app.showConfirmDialog(confirmPositive, confirmNagetive, confirmTitle, confirmMsg,
                        new ConfirmIntentListener(this, hasOptions, confirmPositive, confirmNagetive, confirmIntent),
                        new NoOpDialogListener(this), getActivity(), R.drawable.ic_ask);
                return;
            }
            case R.id.shopcart_tv_delete: { // 删除
                String deleteTitle = getResources().getString(R.string.shopcart_delete_title);
                String deleteMsg = getResources().getString(R.string.shopcart_delete_cont);
                String deletePositive = getResources().getString(R.string.sys_yes);
                String deleteNagetive = getResources().getString(R.string.sys_cancel);
                // Deleting lines is left to the listeners given to the confirm dialog.
                app.showConfirmDialog(deletePositive, deleteNagetive, deleteTitle, deleteMsg,
                        new CartDeleteClickListener(this), new CartDeleteCancelListener(this), getActivity(), R.drawable.ic_ask);
                return;
            }
            // The delivery tab breaks out of the switch into showAddressPopup, while the pickup
            // tab opens the store list.
            case R.id.shopcart_tv_express_home: // 送货上门
                break;
            case R.id.shopcart_tv_express_pick: // 自取
                showStorePopup();
                return;
            default:
                return;
        }
        // Reached only by the address panels in delivery mode and by the delivery tab.
        showAddressPopup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; later calls return the cached rootView without loading
        // again.
        if (rootView == null) {
            app = (BirdApplication) getActivity().getApplication();
            rootView = inflater.inflate(R.layout.fg_shopcart, container, false);
            contentScroll = (BirdScrollView) rootView.findViewById(R.id.shopcart_sv_content);
            // Each custom scroll view reports to the shared handler with its own id, which
            // handleMessage uses to tell the events apart.
            contentScroll.viewId = R.id.shopcart_sv_content;
            contentScroll.handler = handler;

            goodsListView = (BirdListView) rootView.findViewById(R.id.shopcart_blv_goods);
            countInfoView = (TextView) rootView.findViewById(R.id.shopcart_tv_count_info);
            indexLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_index);
            goCategoryLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_go_category);
            goCategoryLayout.setOnClickListener(this);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_content);
            noDataLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_nodata);
            selectAddressLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_seladdr);
            selectAddressLayout.setOnClickListener(this);
            addressPanel = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_address_panel);
            addressAddPanel = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_address_add_panel);
            addressPanel.setOnClickListener(this);

            addressAddView = (TextView) rootView.findViewById(R.id.shopcart_tv_address_add);
            addressAddView.setOnClickListener(this);
            addressAddView.setSelected(true);
            exchangeRegionLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_exchange_region);
            exchangeRegionLayout.setOnClickListener(this);
            buyView = (TextView) rootView.findViewById(R.id.shopcart_tv_buy);
            buyView.setOnClickListener(this);

            expressTitleView = (TextView) rootView.findViewById(R.id.shopcart_tv_express_title);
            addressNameView = (TextView) rootView.findViewById(R.id.shopcart_tv_address_name);
            addressPhoneView = (TextView) rootView.findViewById(R.id.shopcart_tv_address_sphone);
            addressView = (TextView) rootView.findViewById(R.id.shopcart_tv_address);
            addressSignView = (TextView) rootView.findViewById(R.id.shopcart_tv_address_sign);

            expressTimesLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_lyo_express_times);
            expressTimesNameView = (TextView) rootView.findViewById(R.id.shopcart_tv_express_times_name);
            expressTimesLayout.setOnClickListener(this);

            expressFeeView = (TextView) rootView.findViewById(R.id.shopcart_tv_express_fee);
            processeFeeView = (TextView) rootView.findViewById(R.id.shopcart_tv_processe_fee);
            repurchaseFeeView = (TextView) rootView.findViewById(R.id.shopcart_tv_repurchase_fee);

            // These are the inherited loading views that setLoading positions.
            loadingView = (AVLoadingIndicatorView) rootView.findViewById(R.id.category_loading);
            loadingContainer = (RelativeLayout) rootView.findViewById(R.id.category_rlyo_loading);

            expressHomeView = (TextView) rootView.findViewById(R.id.shopcart_tv_express_home); // 送货上门
            expressPickView = (TextView) rootView.findViewById(R.id.shopcart_tv_express_pick); // 自取自提

            selectAllCheck = (BirdCheckBox) rootView.findViewById(R.id.shopcart_check_select_all);
            selectAllCheck.setOnClickListener(this);

            repurchaseScroll = (BirdHScrollView) rootView.findViewById(R.id.shopcart_hsv_repurchase);
            repurchaseGrid = (GridView) rootView.findViewById(R.id.shopcart_gv_repurchase);
            repurchaseIndicator = (HzViewIndicator) rootView.findViewById(R.id.shopcart_indi_repurchase);
            repurchaseScroll.viewId = R.id.shopcart_hsv_repurchase;
            repurchaseScroll.handler = handler;
            repurchaseTitleLayout = (LinearLayout) rootView.findViewById(R.id.shopcart_hsv_repurchase_title);
            // Delivery mode is preset before any address is known.
            setExpressMode(0); // 选择送货上门

            // 切换控件事件
            expressHomeView.setOnClickListener(this);
            expressPickView.setOnClickListener(this);

            // [删除]
            deleteView = (TextView) rootView.findViewById(R.id.shopcart_tv_delete);
            deleteView.setOnClickListener(this);

            app.applyItemLayout(indexLayout, 0);
            // Starts loading as soon as the views exist.
            onHidden(); // 加载数据
        }
        return rootView;
    }

    public final void setExpressMode(int type) {
        expressHomeView.setSelected(type == 0);
        expressPickView.setSelected(type == 1);
        // Any type below 1 shows the delivery title; 1 or more shows the pickup title.
        String expressName = getContext().getResources().getString(type < 1 ? R.string.express_times_title : R.string.express_times_title_pick);
        expressTitleView.setText(expressName);
        expressMode = type;
    }

    // 检测地址是否在配送范围内
    public final int checkAddressArea(final ConsigneeAddress address, final boolean exchanged, final boolean updateHeader, int reloads) {
        // Sends the address coordinates to the region's area check.
        String url = AppUtils.regionUrl("/areas_in_check");
        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("latitude", address.latitude);
            params.put("longitude", address.longitude);
            params.put("flag", 0);
            app.apiClient.postAsync(url, params, getActivity(), reloads, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    // An empty body is retried. The callback's httpCode is compared with 64 and,
                    // incremented, passed back as the next reloads argument; past that an error
                    // toast ends the attempt.
                    if (result.body == null || result.body.isEmpty()) { // 重试
                        if (result.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            checkAddressArea(address, exchanged, updateHeader, ++result.httpCode);
                        } else {
                            showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }
                    // 读取区域数据
                    if (result.result == 0) {
                        JSONObject zoneObject = AppUtils.optJsonObject(result.json, "data");
                        if (zoneObject != null) {
                            address.zone = new DeliveryZone(zoneObject);
                        }
                    }
                    // The region test runs after the zone update, and the change-region link
                    // appears only when the address is outside.
                    boolean expressable = address.matchesRegion(app.region.id);
                    exchangeRegionLayout.setVisibility(expressable ? View.GONE : View.VISIBLE); // 不在当前商圈
                    // 不可配送
                    if (!expressable) {
                        // Outside the region the slots are cleared, so updateDates leaves no
                        // dates, the header shows not-in-range, and the cart is still loaded for
                        // display.
                        expressTimes = null;
                        String tag = getActivity().getResources().getString(R.string.shopcart_not_in);
                        addressSignView.setText(tag);
                        addressSignView.setBackgroundResource(R.drawable.bg_solid_orange_round);
                        updateDates(updateHeader);
                        updateExpressTimeText();
                        loadShopcart(0);
                        return;
                    }
                    // 可配送
                    if (address.state == 1) { // 自取
                        String tag = getActivity().getResources().getString(R.string.shopcart_express_pick);
                        addressSignView.setText(tag);
                        addressSignView.setBackgroundResource(R.drawable.bg_solid_green_round);
                        loadExpressFee(ShopcartFragment.this, address.zone.id, updateHeader, 0);
                    } else { // 配送
                        addressSignView.setText(address.zone.name);
                        addressSignView.setBackgroundResource(R.drawable.bg_solid_green_round);
                        loadExpressFee(ShopcartFragment.this, address.zone.id, updateHeader, 0);
                        if (exchanged) { // 切换地址，更新选择地址
                            app.updateAddress(address.id);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 whether or not the post was made; the result arrives only through the
        // callback.
        return 0;
    }

    // 加载配送费
    public static int loadExpressFee(ShopcartFragment fragment, int areaID, boolean updateHeader, int reloads) {
        // The reply is handled by ExpressDataCallback, which receives the fragment, zone id and
        // updateHeader flag.
        String url = AppUtils.regionUrl("/express_datas");

        try {
            JSONObject params = new JSONObject();
            params.put("region_id", fragment.app.region.id);
            params.put("area_id", areaID);
            fragment.app.apiClient.postAsync(url, params, fragment.getActivity(), reloads, new ExpressDataCallback(fragment, areaID, updateHeader));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final int loadAddresses(int reloads) {
        // Without a logged-in user, login opens and nothing is requested.
        if (app.user == null) {
            openLogin();
            return 0;
        }
        String url = AppUtils.miniappUrl("/address_datas");
        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("uid", app.user.id);
            app.apiClient.postAsync(url, params, getActivity(), reloads, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    // A non-empty array replaces the addresses; an empty one leaves the previous
                    // array in place.
                    if (result.body != null && !result.body.isEmpty()) {
                        if (result.result == 0 && result.json != null) {
                            JSONArray datas = AppUtils.optJsonArray(result.json, "datas");
                            if (datas != null && datas.length() > 0) {
                                ConsigneeAddress[] temps = new ConsigneeAddress[datas.length() > 0 ? datas.length() : 0];
                                for (int i = 0; i < datas.length(); ++i) {
                                    temps[i] = new ConsigneeAddress(AppUtils.optJsonObjectAt(datas, i));
                                }
                                addresses = temps;
                            }
                        } else {
                            showToast(R.string.api_param_error, Toast.LENGTH_LONG);
                        }
                    } else if (result.httpCode < 64) {
                        showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                        loadAddresses(++result.httpCode);
                    } else {
                        showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                    }
                    // The store request is sent after every reply, whatever its outcome.
                    loadRegionStores(ShopcartFragment.this, 0); // 加载自取地址
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The reply is handled by ExpressAddressCallback for this fragment.
     */
    public static int loadRegionStores(final ShopcartFragment fragment, int reloads) {
        String url = AppUtils.miniappUrl("/region_store_datas");
        try {
            JSONObject params = new JSONObject();
            params.put("region_id", fragment.app.region.id);
            params.put("flag", 0);
            fragment.app.apiClient.postAsync(url, params, fragment.getActivity(), reloads,
                    new ExpressAddressCallback(fragment));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static ConsigneeAddress selectDefaultAddress(final ShopcartFragment fragment) {
        // The first address is the default; with none, both fields are cleared and the add panel
        // is shown.
        ConsigneeAddress selectAddress = fragment.addresses != null && fragment.addresses.length > 0 ? fragment.addresses[0] : null; // 默认地址
        fragment.selectedAddress = selectAddress;
        if (selectAddress == null) {
            fragment.addresses = null;
            fragment.selectedAddress = null;
            fragment.addressAddPanel.setVisibility(View.VISIBLE);
            fragment.addressPanel.setVisibility(View.GONE);
            // With no address there is no area check, so dates are rebuilt for the header and the
            // cart is loaded directly.
            fragment.updateDates(true);
            fragment.loadShopcart(0);
        } else {
            // updateHeader is true, so the area check refreshes the slot's order count instead of
            // totals; setExpressMode runs before that asynchronous check replies.
            fragment.showSelectedAddress(false, true);
            fragment.setExpressMode(0);
        }
        return selectAddress;
    }

    // 加载购物车数据
    public final int loadShopcart(int reloads) {
        // Without a user, login opens and the cart is not requested.
        if (app.user == null) {
            openLogin();
            return 0;
        }
        String url = AppUtils.tradeUrl("/shopcart_datas");

        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("uid", app.user.id);
            app.apiClient.postAsync(url, params, getActivity(), reloads, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    // The badge shows the number of cart rows. loadGradeIds runs either from the
                    // fetch callback or directly when fetchGoodsData returns a value below 1.
                    if (result.body != null && !result.body.isEmpty()) {
                        final JSONArray datas = AppUtils.optJsonArray(result.json, "datas");
                        if (datas != null && datas.length() > 0) {
                            ((MainActivity) getActivity()).showCartBadge(datas.length());
                            int gidCount = app.fetchGoodsData(1, datas, null, 0,
                                    new AppUtils.ResultCallback() {
                                        @Override
                                        public void onResult(int code, JSONArray goodsArray, JSONObject c) {
                                            ShopcartFragment.loadGradeIds(ShopcartFragment.this, datas, 0);
                                        }
                                    }, "goods_id", getActivity());
                            if (1 > gidCount) // 商品数据已就绪
                                ShopcartFragment.loadGradeIds(ShopcartFragment.this, datas, 0);
                        } else {
                            // An empty or missing array shows the empty layout and clears the
                            // badge.
                            setCartVisible(false);
                            ((MainActivity) getActivity()).showCartBadge(0);
                        }
                        return;
                    }
                    // An empty body is retried under the 64 limit.
                    if (result.httpCode < 64) {
                        showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                        loadShopcart(++result.httpCode);
                    } else {
                        showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 统计所选时段内的有效订单数
     */
    public final void countRegionOrders(int reloads, final AppUtils.ResultCallback callback) {
        // Without a date and slot the method returns at once and the callback is not called.
        if (selectedTime == null || selectedDate == null) {
            return;
        }
        if (app.user == null) {
            openLogin();
            return;
        }
        // The slot's priority drops to 0 before the request, so until the reply the slot is
        // treated as having no order to merge with.
        selectedTime.priority = 0;
        String url = AppUtils.tradeUrl("/order_datas_region");

        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("uid", app.user.id);
            // Only the first page of up to 32 orders in the chosen slot is requested and counted.
            params.put("page", 1);
            params.put("page_count", 32);
            params.put("flag", 1);
            params.put("year", selectedDate.year); // 选择的时段
            params.put("month", selectedDate.month);
            params.put("day", selectedDate.day);
            params.put("hour", selectedTime.hour);
            params.put("minute", selectedTime.minute);
            app.apiClient.postAsync(url, params, getActivity(), reloads, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    if (result.body != null && !result.body.isEmpty()) {
                        JSONArray datas = AppUtils.optJsonArray(result.json, "datas");
                        if (datas != null && datas.length() > 0) {
                            if (callback != null) {
                                int orderCount = 0;
                                for (int i = 0; i < datas.length(); ++i) {
                                    JSONObject order = AppUtils.optJsonObjectAt(datas, i);
                                    AppUtils.optInt(order, "id");
                                    AppUtils.optString(order, "order_num");
                                    AppUtils.optString(order, "consignee");
                                    AppUtils.optString(order, "address");
                                    AppUtils.optString(order, "message");
                                    AppUtils.optString(order, "phone");
                                    AppUtils.optString(order, "temp_id");
                                    int flag = AppUtils.optInt(order, "flag");
                                    AppUtils.optInt(order, "state");
                                    AppUtils.optInt(order, "pay_type");
                                    AppUtils.optInt(order, "coupon_id");
                                    AppUtils.optInt(order, "fellow_id");
                                    AppUtils.optInt(order, "total_fee");
                                    int orderFeeTrue = AppUtils.optInt(order, "pay_fee");
                                    AppUtils.optInt(order, "fellow_flag");
                                    AppUtils.optInt(order, "processe_fee");
                                    AppUtils.optInt(order, "express_fee");
                                    AppUtils.optInt(order, "year");
                                    AppUtils.optInt(order, "month");
                                    AppUtils.optInt(order, "day");
                                    AppUtils.optInt(order, "hour");
                                    AppUtils.optInt(order, "minute");
                                    AppUtils.optInt(order, "datetime");
                                    int orderedBargianed = AppUtils.optInt(order, "bargained");
                                    AppUtils.optInt(order, "refunded");
                                    AppUtils.optInt(order, "address_type");
                                    AppUtils.optInt(order, "expresser_id");
                                    int refunded = AppUtils.optInt(order, "refunded");
                                    AppUtils.optInt(order, "uid");
                                    AppUtils.optDouble(order, "latitude");
                                    AppUtils.optDouble(order, "longitude");
                                    // An order counts when its flag is 1 to 3 and pay_fee exceeds
                                    // refunded plus bargained. For example, pay 5000 with
                                    // bargained 1000 counts, while pay 5000 with refunded 5000
                                    // does not.
                                    if (flag >= 1 && flag <= 3 && orderFeeTrue > refunded + orderedBargianed) {
                                        orderCount++;
                                    }
                                }
                                callback.onResult(orderCount, null, null);
                            }
                        } else {
                            // An empty or missing array reports zero orders.
                            if (callback != null)
                                callback.onResult(0, null, null);
                        }
                        return;
                    }
                    // Retries stop after 3 attempts here; after that the callback still receives
                    // 0, so callers get a result.
                    if (result.httpCode < 3) { // 仅3次
                        showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                        countRegionOrders(++result.httpCode, callback);
                    } else {
                        showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                        if (callback != null)
                            callback.onResult(0, null, null);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 跳转GoodsActivity
    public final void openGoodsDetail(Goods goods) {
        Intent intent = new Intent(getActivity().getApplicationContext(), GoodsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("goods", goods);
        intent.putExtras(bundle);
        // Request code 1036 is handled in onActivityResult.
        startActivityForResult(intent, 1036);
    }

    // 跳转LoginActivity
    public final void openLogin() {
        startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
    }

    public final int loadRepurchase(int reloads) {
        // Asks for up to 12 repurchase entries for the region.
        String url = AppUtils.regionUrl("/repurchase_datas");

        try {
            JSONObject params = new JSONObject();
            params.put("region_id", app.region.id);
            params.put("page_count", 12);
            params.put("limited", 0);
            app.apiClient.postAsync(url, params, getActivity(), reloads, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    // An empty body is retried under the 64 limit.
                    if (result.body == null || result.body.isEmpty()) { // 重试
                        if (result.httpCode < 64) {
                            showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
                            loadRepurchase(++result.httpCode);
                        } else {
                            showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                        }
                        return;
                    }
                    final JSONArray datas = AppUtils.optJsonArray(result.json, "datas");
                    if (datas != null && datas.length() > 0) {
                        // The row is built from the fetch callback or directly when fetchGoodsData
                        // returns a value below 1.
                        int gidCount = app.fetchGoodsData(1, datas, null, 0,
                                new AppUtils.ResultCallback() {
                                    @Override
                                    public void onResult(int code, JSONArray goodsArray, JSONObject c) {
                                        ShopcartFragment.showRepurchaseGoods(ShopcartFragment.this, datas);
                                    }
                                }, "goods_id", getActivity());
                        if (1 > gidCount) // 商品数据已就绪
                            ShopcartFragment.showRepurchaseGoods(ShopcartFragment.this, datas);
                    } else {
                        // With no entries the title, row and indicator are hidden.
                        repurchaseTitleLayout.setVisibility(View.GONE);
                        repurchaseScroll.setVisibility(View.GONE);
                        repurchaseIndicator.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the repurchase row from cached gift goods. Entries not found by findGoodsSummary are skipped.
     */
    public static void showRepurchaseGoods(ShopcartFragment fragment, JSONArray datas) {
        LinkedList<Goods> goodsList = new LinkedList<>();
        for (int i = 0; datas != null && i < datas.length(); ++i) {
            JSONObject giftItem = AppUtils.optJsonObjectAt(datas, i);
            int goodsID = AppUtils.optInt(giftItem, "goods_id");
            GoodsSummary summary = fragment.app.findGoodsSummary(goodsID);
            if (summary != null) {
                // The entry's limited value is stored in rankB, and countGrade is set to 1.
                Goods goods = new Goods(fragment.app.goodsUnits, summary, giftItem, goodsID, 0, 0, 0);
                goods.rankB = AppUtils.optInt(giftItem, "limited");
                goods.countGrade = 1;
                goodsList.add(goods);
            } else {
                Log.e("FragmentShopcart", "!!!!!!!!grade cdn error, goods_id=" + goodsID);
            }
        }
        // 设置GridView
        DisplayMetrics dm = fragment.app.displayMetrics;
        ViewGroup.LayoutParams paramsGrid = fragment.repurchaseGrid.getLayoutParams();
        float density = dm.density;
        int columnGap = (int) (6.0F * density); // 列间距
        int boxWidth = (int) (dm.widthPixels - density * 24.0F); // 视图宽度
        int itemWidth = boxWidth / 4; // 子项宽度
        int dataWidth = goodsList.size() * columnGap + goodsList.size() * itemWidth; // 数据宽度
        if (paramsGrid != null) {
            paramsGrid.width = dataWidth < boxWidth ? boxWidth : dataWidth; // GridView宽度
            fragment.repurchaseGrid.setLayoutParams(paramsGrid);
            fragment.repurchaseGrid.setColumnWidth(itemWidth);
            fragment.repurchaseGrid.setVerticalSpacing(0);
            fragment.repurchaseGrid.setHorizontalSpacing(columnGap);
            fragment.repurchaseGrid.setStretchMode(GridView.NO_STRETCH);
            fragment.repurchaseGrid.setNumColumns(goodsList.size());
            // The indicator receives the grid width and the visible width to scale its progress.
            fragment.repurchaseIndicator.updateProgress(paramsGrid.width, boxWidth);
        }
        // The adapter is created once and its items replaced on later loads.
        if (fragment.repurchaseAdapter != null) {
            fragment.repurchaseAdapter.items = goodsList;
            fragment.repurchaseAdapter.notifyDataSetChanged();
        } else {
            fragment.repurchaseAdapter = new PriceItemAdapter(fragment.getActivity(), goodsList,
                    true, R.layout.it_goods_small, R.layout.it_goods_small,
                    itemWidth, 8, new RepurchaseItemListener(fragment));
            fragment.repurchaseGrid.setAdapter(fragment.repurchaseAdapter);
        }
        // The title, row and indicator are shown only when at least one entry was found.
        fragment.repurchaseTitleLayout.setVisibility(goodsList.size() > 0 ? View.VISIBLE : View.GONE);
        fragment.repurchaseScroll.setVisibility(goodsList.size() > 0 ? View.VISIBLE : View.GONE);
        fragment.repurchaseIndicator.setVisibility(goodsList.size() <= 0 ? View.GONE : View.VISIBLE);
    }

    // 收集购物车中的商品组ID并查询商品模板
    public static int loadGradeIds(final ShopcartFragment fragment, final JSONArray datas, int reloads) {
        JSONArray gradeIds = new JSONArray();
        int goodsCount = 0;
        try {
            // Collects each distinct positive rcggid. A missing or non-numeric rcggid throws,
            // which ends the loop but keeps the ids gathered so far.
            for (int i = 0; datas != null && i < datas.length(); ++i) {
                JSONObject shopCartItem = datas.getJSONObject(i);
                int groupID = shopCartItem.getInt("rcggid");
                // 过滤无效和重复的项目
                if (groupID <= 0) {
                    Log.e("getGradeIds", "!!!!!!!!rcggid null");
                } else {
                    // indexOfInt removes duplicates by a linear scan, so cart rows that share a
                    // group id are queried once.
                    if (AppUtils.indexOfInt(gradeIds, groupID) < 0)
                        gradeIds.put(groupID);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No valid group id means the cart is shown as empty without a request.
        if (gradeIds.length() < 1) {
            fragment.setCartVisible(false); // 显示空提示
        } else {
            // 查询商品模板列表
            String url = AppUtils.regionUrl("/goods_grade_datas");
            try {
                JSONObject params = new JSONObject();
                params.put("region_id", fragment.app.region.id);
                params.put("flag", -1);
                params.put("ics", gradeIds);
                params.put("flag_gift", 1);
                params.put("flag_processe", 1);
                // ShopcartDataCallback receives the cart rows to pair with the returned goods.
                fragment.app.apiClient.postAsync(url, params, fragment.getActivity(), reloads, new ShopcartDataCallback(fragment, datas));
                goodsCount = gradeIds.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns the number of group ids sent, or 0 when nothing was posted.
        return goodsCount;
    }

    // 由购物车数据和商品详细数据生成列表数据
    public static void fillAllGoodsInfo(ShopcartFragment fragment, JSONArray datas, Goods[] goods, Sku[] gifts, Service[] processes) {
        // The cart shows whenever any goods came back, even if some rows fail to match.
        fragment.setCartVisible(goods.length > 0);
        LinkedList<Goods> items = new LinkedList<>();
        int hour = -1;
        int minute = -1;
        DeliveryTimeSlot slot = fragment.selectedTime;
        if (slot != null) {
            hour = slot.hour;
            minute = slot.minute;
        }
        short dayOffset = fragment.selectedDate != null ? fragment.selectedDate.dayOffset : 0;
        // Each cart row is matched by rcggid to the first Goods with that group id; rows without a
        // match are logged and left out.
        for (int index = 0; datas != null && index < datas.length(); ++index) {
            JSONObject shopCartItem = AppUtils.optJsonObjectAt(datas, index);
            int gradeId = AppUtils.optInt(shopCartItem, "rcggid");
            double rate = AppUtils.optDouble(shopCartItem, "count");
            Goods matched = null;
            for (int i = 0; i < goods.length; ++i) {
                if (goods[i].groupId == gradeId) {
                    matched = goods[i];
                    break;
                }
            }
            if (matched != null) {
                // The row's count becomes the Goods' quantity, then its status, gift SKUs and
                // processing services are bound for the current slot.
                matched.rate = rate; // 购买数量
                matched.computeStatus(dayOffset, hour, minute);
                matched.bindSkus(gifts);
                matched.bindDiscounts(processes);
                Goods justAdded = fragment.app.currentCartItem;
                // When an item was just added from elsewhere, only that line is checked, and only
                // if available; with none, the existing checks are left alone.
                if (justAdded != null) { // 仅勾选当前加入的商品
                    if (matched.groupId != justAdded.groupId) {
                        matched.expanded = false;
                    } else if (matched.status == 0) {
                        matched.expanded = true;
                    }
                }
                items.add(matched);
            } else {
                Log.e("FragmentShopcart", "!!!!!!!!fillAllGoodsInfo grade error, rcggid=" + gradeId);
            }
        }
        // Cleared so the just-added rule applies to this fill only.
        fragment.app.currentCartItem = null;
        // The adapter is created once. The list view's handler is also wired here, reporting under
        // the category list id.
        if (fragment.cartAdapter != null) {
            fragment.cartAdapter.items = items;
            fragment.cartAdapter.notifyDataSetChanged();
        } else {
            fragment.cartAdapter = new ToggleItemAdapter(fragment.getActivity(), items, R.layout.it_goods_shopcart, new ShopcartToggleListener(fragment));
            fragment.goodsListView.setAdapter(fragment.cartAdapter);
            fragment.goodsListView.viewId = R.id.category_lv_goods;
            fragment.goodsListView.handler = fragment.handler;
        }
        // The height is fitted first, so the rows exist before updateTotals reads their processing
        // choices.
        fragment.resizeGoodsList(true);
        fragment.updateTotals(false);
    }
}
