/*
 * Holds one order row and turns taps on it into order actions. The constructor looks up every view
 * without null checks, so the layout must supply them all. It sends taps on the order number, the
 * goods strip and eight action buttons to this holder. onClick casts the listener to
 * OrderItemListener and reads the order at position from that listener's activity. It then opens
 * details, starts payment, shows a confirm dialog or a popup, or loads a cover image for sharing.
 * listener is assigned from outside; while it is null, every tap is ignored.
 */
package app.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.data.Goods;
import app.data.Order;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.CommentPopup;
import app.popup.ExpresserPopup;
import app.popup.NavigationPopup;
import app.ui.OrderRefreshCallback;
import app.ui.WeChatPayCallback;
import app.ui.OrderShareBitmapCallback;
import app.ui.adapter.OrderAdapter.OrderListener;

import java.util.LinkedList;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.OrderActivity.OrderItemListener;
import net.renvodor.masses.OrderDetailActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.GoodsHorizontalScrollView;

public class OrderViewHolder extends BaseHolder implements View.OnClickListener{

    public TextView orderNumText;
    public GoodsHorizontalScrollView goodsScroll;
    public LinearLayout goodsLayout;

    public LinearLayout timeLeftLayout;
    public TextView hourText,minuteText,secondText;

    public TextView payInfoText, payTypeText, flagText, expressText;

    public TextView payNowButton, cancelButton, deleteButton, receiveButton, commentButton, expresserButton, shareButton, navigateButton;

    /**
     * Must be an OrderItemListener, because each branch of onClick casts it to that type.
     */
    public OrderListener listener;

    public OrderViewHolder(Context context, ViewGroup parent, int itemLayoutId, int position) {
        super(context, parent, itemLayoutId, position);

        View root = itemView;

        orderNumText = (TextView)root.findViewById(R.id.order_tv_order_num);
        orderNumText.setOnClickListener(this);

        goodsScroll = (GoodsHorizontalScrollView)root.findViewById(R.id.order_gdhsv_goods);
        timeLeftLayout =(LinearLayout)root.findViewById(R.id.order_lyo_timeleft);

        // The scroll view and the goods layout inside it both open the order details, as the order
        // number does.
        goodsScroll.setOnClickListener(this);

        goodsLayout = (LinearLayout)root.findViewById(R.id.order_lyo_goods);
        goodsLayout.setOnClickListener(this);

        hourText = (TextView)root.findViewById(R.id.order_tv_time_left_hour);
        minuteText = (TextView)root.findViewById(R.id.order_tv_time_left_minute);
        secondText = (TextView)root.findViewById(R.id.order_tv_time_left_second);

        payInfoText = (TextView) root.findViewById(R.id.order_tv_payinfo);
        payTypeText = (TextView) root.findViewById(R.id.order_tv_pay_type);
        flagText = (TextView) root.findViewById(R.id.order_tv_order_flag);
        expressText = (TextView) root.findViewById(R.id.order_tv_express);

        payNowButton = (TextView) root.findViewById(R.id.order_tv_btn_paynow);
        cancelButton = (TextView) root.findViewById(R.id.order_tv_btn_cancel);
        deleteButton = (TextView) root.findViewById(R.id.order_tv_btn_delete);
        receiveButton = (TextView) root.findViewById(R.id.order_tv_btn_goted);
        commentButton = (TextView) root.findViewById(R.id.order_tv_btn_commet);
        expresserButton = (TextView) root.findViewById(R.id.order_tv_btn_expresser);
        shareButton = (TextView) root.findViewById(R.id.order_tv_btn_share);
        navigateButton = (TextView) root.findViewById(R.id.order_tv_btn_navito);

        payNowButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        receiveButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        expresserButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        navigateButton.setOnClickListener(this);

        // The holder is stored as the row's tag so it can be fetched back from the view.
        root.setTag(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.order_tv_order_num ||
                view.getId() == R.id.order_lyo_goods ||
                view.getId() == R.id.order_gdhsv_goods) {

            if (listener != null) {
                OrderItemListener itemListener = (OrderItemListener) listener;
                // position indexes the activity's orders list, so it must match the row's current
                // place in that list.
                Order order = itemListener.activity.orders.get(position);

                Intent intent = new Intent(itemListener.activity.getApplicationContext(), OrderDetailActivity.class);
                Bundle bundle = new Bundle();
                // The order travels as a serializable extra under the key "order", so Order must
                // implement Serializable.
                bundle.putSerializable("order", order);
                intent.putExtras(bundle);
                itemListener.activity.startActivity(intent);
            }

        } else if (view.getId() == R.id.order_tv_btn_paynow) {

            if (listener != null) {
                OrderItemListener itemListener = (OrderItemListener) listener;
                Order order = itemListener.activity.orders.get(position);
                // The pay callback keeps the listener, order and position, so the result can be
                // tied back to this row.
                OrderActivity.startPay(itemListener.activity, order, 0, new WeChatPayCallback(itemListener, order, position));
            }

        } else if (view.getId() == R.id.order_tv_btn_cancel) {

            if (listener != null) {
                // Cancel, delete and receive only open the activity's confirm dialog for this
                // position.
                OrderActivity.showCancelDialog(((OrderItemListener) listener).activity, position);
            }

        } else if (view.getId() == R.id.order_tv_btn_delete) {

            if (listener != null) {
                OrderActivity.showDeleteDialog(((OrderItemListener) listener).activity, position);
            }

        } else if (view.getId() == R.id.order_tv_btn_goted) {

            if (listener != null) {
                OrderActivity.showReceiveDialog(((OrderItemListener) listener).activity, position);
            }

        } else if (view.getId() == R.id.order_tv_btn_commet) {

            if (listener != null) {
                OrderItemListener itemListener = (OrderItemListener) listener;
                Order order = itemListener.activity.orders.get(position);
                OrderActivity activity = itemListener.activity;

                // The popup is created once per activity and reused for every row, so ratings from
                // an earlier order stay in it until reset below.
                if (activity.commentForm == null) {
                    activity.commentForm = new CommentPopup(activity);
                }
                CommentPopup popup = activity.commentForm;
                BirdApplication app = activity.app;
                // The callback is bound to this order and position, and the popup's submitter is
                // set to it.
                OrderRefreshCallback callback = new OrderRefreshCallback(activity, order, position);

                // Fields are set after the popup is shown, and updateSelection at the end redraws
                // it with them.
                popup.showAtLocation(popup.contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                popup.app = app;
                popup.submitter = callback;
                // clear the previous ratings
                popup.qualityChoice = -1;
                popup.serviceChoice = -1;
                popup.expresserChoice = -1;
                popup.updateSelection();
            }

        } else if (view.getId() == R.id.order_tv_btn_expresser) {

            if (listener != null) {
                OrderItemListener itemListener = (OrderItemListener) listener;
                int expresserId = itemListener.activity.orders.get(position).expresserId;
                OrderActivity activity = itemListener.activity;

                // An expresserId below 1 means no courier is assigned, so a long toast is shown
                // instead of the popup.
                if (expresserId < 1) {
                    activity.showToastRes(R.string.order_view_expresser_none, Toast.LENGTH_LONG);
                } else {
                    // This popup is not created here, so the activity must already have built it.
                    ExpresserPopup popup = activity.expresserPopup;
                    BirdApplication app = activity.app;

                    popup.showAtLocation(popup.rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    popup.expresserId = expresserId;
                    popup.app = app;
                    // The id and app are set before loadExpresser runs.
                    popup.loadExpresser(0);
                }
            }

        } else if (view.getId() == R.id.order_tv_btn_share) {

            if (listener != null) {
                OrderItemListener itemListener = (OrderItemListener) listener;
                Order order = itemListener.activity.orders.get(position);

                // A missing order or an empty item list makes the share tap do nothing.
                if (order != null) {
                    LinkedList<Goods> goodsList = order.items;
                    if (goodsList != null && goodsList.size() > 0) {
                        OrderActivity activity = itemListener.activity;
                        // Only the first item of the order is shared.
                        Goods goods = order.items.get(0);

                        // sharing needs a signed-in user
                        if (activity.app.user == null) {
                            activity.goToLogin();
                        } else {
                            // Fills the template's placeholders with name, origin, formatted
                            // price, unit name and sale count.
                            String title = activity.getResources().getString(R.string.goods_share_fellow_title)
                                    .replace("{{n}}", goods.name).replace("{{o}}", goods.origin)
                                    .replace("{{m}}", AppUtils.formatPrice(goods.price)).replace("{{u}}", goods.unitName)
                                    .replace("{{M}}", String.valueOf(goods.saleCount));

                            // share_data joins region id, goods position, group id and user id
                            // with "|"; region 3, position 12, group 5 and user 88 give
                            // "3|12|5|88".
                            String path = "/pages/index/goods/goods?share_data=" + activity.app.region.id
                                    + "|" + goods.position + "|" + goods.groupId + "|" + activity.app.user.id;

                            Log.e("OrderActivity", path + ",cover=" + goods.images[0]);

                            // The first cover URL is used, so goods.images needs at least one
                            // entry. The path and title go along inside the bitmap callback.
                            HttpUtils.loadBitmap(goods.images[0], new OrderShareBitmapCallback(activity, path, title));
                        }
                    }
                }
            }

        } else if (view.getId() == R.id.order_tv_btn_navito) {

            if (listener != null) {
                OrderItemListener itemListener = (OrderItemListener) listener;
                Order order = itemListener.activity.orders.get(position);
                OrderActivity activity = itemListener.activity;

                // Created once per activity; the order is assigned before the popup is shown.
                if (activity.navigationPopup == null) {
                    activity.navigationPopup = new NavigationPopup(activity);
                }
                NavigationPopup popup = activity.navigationPopup;
                popup.order = order;
                popup.showAtLocation(popup.view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }
}
