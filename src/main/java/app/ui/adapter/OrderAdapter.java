/*
 * Builds order rows: each Order fills an OrderViewHolder with its number, a horizontal strip of up
 * to seven goods thumbnails, a pay-type badge, a summary of item count and fees, a status label
 * with the buttons that status allows, and a delivery date and time. Every bind first clears the
 * thumbnail strip and hides all action buttons, because a recycled row still holds the previous
 * order's views. The adapter's OrderListener is copied to each holder alongside the row position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.LinkedList;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.GoodsHorizontalScrollView;
import app.adapter.holder.OrderViewHolder;
import app.data.Goods;
import app.data.Order;
import app.net.http.AppUtils;

/**
 * 订单列表适配器
 */
public class OrderAdapter extends BaseListAdapter<Order> {
    public OrderListener listener = null;

    public interface OrderListener {

    }

    public OrderAdapter(Context context, LinkedList<Order> items, int layoutRes, OrderListener listener) {
        super(context, items, layoutRes);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder = null;
        View            view   = null;
        if (convertView == null) {
            holder = new OrderViewHolder(this.context, parent, this.layoutRes, position);
            view   = holder.itemView;
        } else {
            holder          = (OrderViewHolder) convertView.getTag();
            holder.itemView = convertView;
            view            = convertView;
        }

        Order data = null;
        if (this.items != null) {
            data = this.items.get(position);
        }

        // Listener and position go to the holder on each bind so a recycled holder reports the
        // current row.
        holder.listener     = this.listener;
        holder.position     = position;

        String orderNumFlag               = holder.context.getResources().getString(R.string.order_num);
        // The order number is appended directly after the order_num text.
        StringBuilder sbOrderNumText      = new StringBuilder(orderNumFlag);
        sbOrderNumText.append(data.orderNum);
        holder.orderNumText.setText(sbOrderNumText.toString());

        // 最多显示 7 个商品缩略图
        GoodsHorizontalScrollView goodsScroll = holder.goodsScroll;
        LinkedList<Goods> items = data.items;
        // The strip is emptied and scrolled back to the start before refilling, so a reused row
        // never keeps thumbnails or scroll offset from another order.
        goodsScroll.ensureContainer();
        goodsScroll.container.removeAllViews();
        goodsScroll.smoothScrollTo(0, 0);
        for (int i = 0; items != null && i < items.size(); i++) {
            Goods goods                   = items.get(i);
            // Every thumbnail except the list's last gets a right margin of minus itemSpacing;
            // with 3 goods, indexes 0 and 1 get it and index 2 gets 0.
            int spacing                   = i < items.size() - 1 ? goodsScroll.itemSpacing : 0;
            goodsScroll.ensureContainer();
            LinearLayout itemLayout       = new LinearLayout(goodsScroll.getContext());
            // The view id carries goods.id, and the strip itself is the click listener for every
            // thumbnail.
            itemLayout.setId(goods.id);
            itemLayout.setBackgroundResource(R.drawable.bg_solid_white_round);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(goodsScroll.containerParams);
            itemParams.setMargins(0, 0, -spacing, 0);
            itemLayout.setLayoutParams(itemParams);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER);
            int padding                   = goodsScroll.childPadding;
            itemLayout.setPadding(padding, padding, padding, padding);
            BirdImageView imageView       = new BirdImageView(goodsScroll.getContext(), null);
            imageView.setLayoutParams(goodsScroll.childParams);
            imageView.loadImage(goods.thumbnail, true, 200);
            itemLayout.setOnClickListener(goodsScroll);
            goodsScroll.container.addView(itemLayout);
            itemLayout.addView(imageView);
            // The break runs after index 6 is added, so at most seven thumbnails appear: 10 goods
            // show indexes 0 to 6.
            if (i >= 6) {
                break;
            }
        }

        // payType 1 and 2 pick the express and account labels on an orange badge; any other value
        // shows the WeChat label on green.
        int payTypeFlag               = R.string.confirm_pay_wechat;
        int colorRes                  = R.color.cr_orange;
        int flagColorRes              = R.color.cr_green;

        if        (data.payType == 1) {
            payTypeFlag               = R.string.confirm_pay_express;
        } else if (data.payType == 2) {
            payTypeFlag               = R.string.confirm_pay_account;
        } else {
            colorRes                  = R.color.cr_green;
        }

        holder.payTypeText.setText(payTypeFlag);
        holder.payTypeText.setBackgroundColor(holder.context.getResources().getColor(colorRes));

        // itemCount counts all goods, even when only seven thumbnails show.
        int itemCount                 = 0;
        if (data.items != null) {
            itemCount                 = data.items.size();
        }

        String payInfoFlag            = holder.context.getResources().getString(R.string.order_pay_info);
        // order_pay_info takes {{n}} for the goods count, {{t}} for the formatted total fee and
        // {{m}} for the formatted paid fee; 3 goods yield 3 in place of {{n}}.
        String pay_infoText           = payInfoFlag     .replace("{{n}}", String.valueOf(itemCount));
        String pay_totalText          = pay_infoText    .replace("{{t}}", AppUtils.formatPrice(data.totalFee));
        String pay_moneyText          = pay_totalText   .replace("{{m}}", AppUtils.formatPrice(data.payFee));
        holder.payInfoText.setText(pay_moneyText);

        // All action buttons and the countdown are hidden first, and the switch below turns on
        // only those its flag allows.
        holder.receiveButton.setVisibility(  View.GONE);
        holder.payNowButton.setVisibility(   View.GONE);
        holder.deleteButton.setVisibility(   View.GONE);
        holder.cancelButton.setVisibility(   View.GONE);
        holder.expresserButton.setVisibility(View.GONE);
        holder.commentButton.setVisibility(  View.GONE);
        holder.shareButton.setVisibility(    View.GONE);
        holder.navigateButton.setVisibility( View.GONE);
        holder.timeLeftLayout.setVisibility( View.GONE);
        // A flag outside 0 to 6 matches no case, so the label falls back to the pay-type text and
        // the color stays green.
        int flagRes                       = payTypeFlag;
        switch (data.flag) {
            case 0:
                flagRes                   = R.string.order_flag_notpay;// 未支付
                holder.payNowButton  .setVisibility( View.VISIBLE);
                // Cancel is offered only when payType is below 1.
                if (data.payType < 1) {
                    holder.cancelButton.setVisibility(View.VISIBLE);
                }

                holder.timeLeftLayout.setVisibility( View.VISIBLE);
                break;
            case 1:
                flagRes                   = R.string.order_flag_confirm;// 未收货
                // With a group id set, a fellowFlag of 0 or below means the group is still open
                // and can be shared, 2 means it failed and the order can be deleted; any other
                // case, including no group, offers receipt.
                if        (data.fellowId > 0 && data.fellowFlag <=0) {
                    flagRes               = R.string.order_flag_fellowing;// 团购中
                    holder.shareButton.setVisibility(  View.VISIBLE);
                } else if (data.fellowId > 0 && data.fellowFlag == 2) {
                    flagRes               = R.string.order_flag_fellow_fail;
                    holder.deleteButton.setVisibility( View.VISIBLE);
                } else {
                    holder.receiveButton.setVisibility(View.VISIBLE);
                }
                // addressType 1 offers navigation, any other value the courier button.
                if (data.addressType == 1) {
                    holder.navigateButton.setVisibility( View.VISIBLE);
                } else {
                    holder.expresserButton.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                flagRes                   = R.string.order_flag_commend;// 待评论
                holder.commentButton.setVisibility(  View.VISIBLE);// 点评
                break;
            case 3:
                flagRes                   = R.string.order_flag_finish;// 已完成
                holder.deleteButton.setVisibility(   View.VISIBLE);
                flagColorRes              = R.color.cr_gray;
                break;
            case 4:
                flagRes                   = R.string.order_flag_timeout;// 已超时
                holder.deleteButton.setVisibility(   View.VISIBLE);
                flagColorRes              = R.color.cr_red;
                break;
            case 5:
                flagRes                   = R.string.order_flag_cancel;// 已取消
                holder.deleteButton.setVisibility(   View.VISIBLE);
                flagColorRes              = R.color.cr_red;

                break;
            case 6:
                flagRes                   = R.string.order_flag_refund;// 已退货
                holder.deleteButton.setVisibility(   View.VISIBLE);
                flagColorRes              = R.color.cr_gray;

                break;
        }
        // The status color is green unless the switch chose gray for finished or refunded orders
        // or red for timed-out or cancelled ones.
        holder.flagText.setText(flagRes);
        holder.flagText.setTextColor(holder.context.getResources().getColor(flagColorRes));

        // The order_exprss_datetime template takes {{y}}, {{M}}, {{d}}, {{h}} and {{m}}; numbers
        // are inserted without padding, so minute 5 becomes 5, not 05.
        String expressTimeFlag            = holder.context.getResources().getString(R.string.order_exprss_datetime);
        String     year0Text              = String.valueOf   (   data.year);
        String    month0Text              = String.valueOf   (  data.month);
        String      day0Text              = String.valueOf   (    data.day);
        String     hour0Text              = String.valueOf   (   data.hour);
        String   minute0Text             = String.valueOf   ( data.minute);
        String     year_Text              = expressTimeFlag .replace("{{y}}",  year0Text);
        String    month_Text              = year_Text       .replace("{{M}}", month0Text);
        String      day_Text              = month_Text      .replace("{{d}}",   day0Text);
        String     hour_Text              = day_Text        .replace("{{h}}",  hour0Text);
        String   expressText              = hour_Text       .replace("{{m}}",minute0Text);
        holder.expressText.setText(expressText);

        return view;
    }
}
