/*
 * Binds one shopping-cart row: quantity, remaining stock, status sign, gift and promotion
 * sub-lists, repurchase and special-price notes, presale mark and select checkbox. bindDetail
 * reads a Goods and writes all of these views. onClick handles the icon, plus, minus and checkbox
 * by looking the goods up again in the ShopcartFragment's cart adapter at this row's position,
 * then asks the fragment to change the quantity, confirm removal, open the goods page or recompute
 * totals. The gift and promotion adapters are created on the first bind and reused, and
 * GiftCheckListener and ProcessCheckListener write back into them through this holder.
 */
package app.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ConfirmDeductListener;
import app.ui.NoOpConfirmListener;
import app.ui.ShopcartFragment;
import app.ui.ShopcartToggleListener;
import app.ui.adapter.GiftAdapter;
import app.ui.adapter.ServiceAdapter;
import app.ui.adapter.ToggleItemAdapter;
import app.data.Goods;
import app.data.Service;
import app.data.Sku;
import app.net.http.AppUtils;

import java.util.LinkedList;

import net.renvodor.masses.GoodsActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdCheckBox;
import net.renvodor.masses.widget.BirdListView;
import net.renvodor.masses.widget.MarkTextView;

public class GoodsDetailHolder extends GoodsItemHolder
{

    /** 增加商品按钮 */
    public TextView addButton;
    /** 剩余库存 */
    public TextView countText;
    /** 赠品Adapter */
    public GiftAdapter giftAdapter;
    /** 赠品所在Layout */
    public LinearLayout giftLayout;
    /** 赠品列表 */
    public BirdListView giftList;
    /** 参与活动所在Layout */
    public LinearLayout processLayout;
    /** 活动列表Adapter */
    public ServiceAdapter processAdapter;
    /** 参与活动列表 */
    public BirdListView processList;
    /** 预售Mark提示 */
    public MarkTextView prepayMark;
    /** 预售价文字说明 */
    public TextView prePriceText;
    /** 价格(人民币符号) */
    public TextView priceRmbText;
    /** 价格(元) */
    public TextView priceYuanText;
    /** 选中商品 */
    public BirdCheckBox selectCheck;

    /** 商品选中监听事件 */
    public ToggleItemAdapter.ToggleListener selectListener;
    /** 限购数量 */
    public TextView saleMaxText;
    /** 购买数量 */
    public TextView saleCountText;
    /** 减少商品按钮 */
    public TextView reduceButton;
    /** 复购提示 */
    public TextView repurchaseText;

    /**
     * 构造函数
     */
    public GoodsDetailHolder(Context context, ViewGroup parent, int layoutId, int position)
    {
        // The base constructors find the shared views, including the shadow overlay and sign views
        // that bindDetail relies on.
        super(context, parent, layoutId, position);

        View root = this.itemView;
        // 增加减少商品数量
        this.addButton = (TextView)root.findViewById(R.id.goods_sale_add);
        this.saleCountText = (TextView)root.findViewById(R.id.goods_sale_count);
        this.reduceButton = (TextView)root.findViewById(R.id.goods_sale_reduce);
        this.countText = (TextView)root.findViewById(R.id.goods_txv_count);
        this.selectCheck = (BirdCheckBox)root.findViewById(R.id.shopcart_check_select);

        this.giftLayout = (LinearLayout)root.findViewById(R.id.goods_lyo_gifts);
        this.processLayout = (LinearLayout)root.findViewById(R.id.goods_lyo_processes);
        this.giftList = (BirdListView)root.findViewById(R.id.goods_blv_gifts);
        this.processList = (BirdListView)root.findViewById(R.id.goods_blv_processes);

        // These three views are used without null checks, so every layout given to this holder
        // must contain them.
        this.reduceButton.setOnClickListener(this);
        this.addButton.setOnClickListener(this);
        this.selectCheck.setOnClickListener(this);

        this.repurchaseText = (TextView)root.findViewById(R.id.shopcart_tv_repurchase);

        this.prePriceText = (TextView)root.findViewById(R.id.goods_tv_preprice);
        this.priceYuanText = (TextView)root.findViewById(R.id.goods_price_yuan);
        this.priceRmbText = (TextView)root.findViewById(R.id.goods_price_rmb);
        this.saleMaxText = (TextView)root.findViewById(R.id.goods_tv_salemax);
        this.prepayMark = (MarkTextView)root.findViewById(R.id.goods_mtv_mark);

        if (this.iconImage != null)
        {
            this.iconImage.setOnClickListener(this);
        }

        // 保存Holder
        root.setTag(this);
    }

    /**
     * 绑定购物车中商品详细信息
     * 
     * @param position 位置
     * @param goods Goods
     * @param listener ToggleListener
     */
    public void bindDetail(int position, Goods goods, ToggleItemAdapter.ToggleListener listener)
    {
        // 基类属性赋值
        super.bind(position, goods, 0, null);

        // onClick casts this listener to ShopcartToggleListener, so only that type may be passed.
        this.selectListener = listener;

        // 购买数量
        String minUnit = goods.unitName;
        // rate is the current cart quantity, the same value the plus and minus buttons step from
        // in onClick.
        this.saleCountText.setText(AppUtils.formatDecimal(goods.rate, 1) + minUnit);
        // 剩余库存，如果是小数保留一位
        String text = this.context.getResources().getString(R.string.shopcart_left_count);
        text = text + AppUtils.formatDecimal(goods.stock, 1) + minUnit;
        this.countText.setText(text);

        // 状态标识
        String signText = "";
        int imageResource = 0;
        // Each status picks at most one sign: 1 and 3 pick an image, 2, 8 and 9 pick a text, and 4
        // and 5 build a time text below. Any other value leaves both empty. Because status holds
        // one value, the order of these ternaries does not change the result.
        int status = goods.status;

        // 缺货
        imageResource = status == 1 ? R.drawable.ic_sale_out : imageResource;
        // 库存不足
        signText = status == 2 ? this.context.getResources().getString(R.string.shopcart_state_not_enough) : signText;
        // 停售
        imageResource = status == 3 ? R.drawable.ic_sale_not : imageResource;
        // 配送区外
        signText = status == 9 ? this.context.getResources().getString(R.string.shopcart_state_no_address) : signText;
        // 配送时间未到
        signText = status == 8 ? this.context.getResources().getString(R.string.shopcart_state_not_next_day) : signText;

        // 限时销售时间
        if ((status == 4 || status == 5))
        {
            text = this.context.getResources().getString(R.string.sys_sale);
            // Status 4 uses the start hour and minute with sys_after, and status 5 the end hour
            // and minute with sys_brefore, joined by a colon.
            signText = status == 4 ? (signText + AppUtils.zeroPadTwoDigits(goods.startHour) + ":"
                    + AppUtils.zeroPadTwoDigits(goods.startMinute) + this.context.getResources().getString(R.string.sys_after) + text) : signText;
            signText = status == 5 ? (signText + AppUtils.zeroPadTwoDigits(goods.endHour) + ":"
                    + AppUtils.zeroPadTwoDigits(goods.endMinute) + this.context.getResources().getString(R.string.sys_brefore) + text) : signText;
            // imageResource is already 0 here because status is neither 1 nor 3. The reset keeps
            // time-limited rows text-only.
            imageResource = 0;
        }

        setSignText(signText);
        // Any nonzero status shows the overlay, including values such as 6 or 7 that set no sign.
        this.shadowLayout.setVisibility(status > 0 ? View.VISIBLE : View.GONE);
        if (this.signImage != null)
        {
            // 状态标识图片
            this.signImage.setImageResource(imageResource);
            // Resource 0 clears the image, and the view is hidden as well.
            this.signImage.setVisibility(imageResource > 0 ? View.VISIBLE : View.GONE);
        }

        // 是否被选中
        boolean isSelected = status == 0 && goods.expanded;

        // 像素密度
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

        // 赠品
        boolean show = isSelected && goods.skuCount() > 0;
        // Visibility needs a selected, status 0 goods. The adapter below is still refreshed while
        // the list is hidden, so it holds this goods' gifts.
        this.giftLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        LinkedList<Sku> gifts = goods.skus;
        if (gifts != null && gifts.size() >= 1)
        {
            // The adapter is created on the first bind and reused on later binds.
            if (this.giftAdapter != null)
            {
                this.giftAdapter.items = gifts;
                this.giftAdapter.notifyDataSetChanged();
            }
            else
            {
                this.giftAdapter = new GiftAdapter(this.context, gifts, R.layout.it_gift, new GiftCheckListener(this));
                this.giftList.setAdapter(this.giftAdapter);
            }

            ViewGroup.LayoutParams layout = this.giftList.getLayoutParams();
            if (layout != null)
            {
                // The list is sized to show each row at 70 dp. At density 2.0 with 3 gifts the
                // height is 420 px.
                layout.height = (int)(metrics.density * gifts.size() * 70f);
                this.giftList.setLayoutParams(layout);
            }
        }
        else if (this.giftAdapter != null)
        {
            // A goods without gifts shows none.
            this.giftAdapter.items = null;
            // Clearing the items keeps a recycled row from showing the gifts of a goods bound
            // earlier.
            this.giftAdapter.notifyDataSetChanged();
        }

        // 活动
        show = isSelected && goods.discountCount() > 0;
        // Promotions follow the same create-once, refresh-later pattern as gifts. Their check
        // listener also recomputes the cart totals.
        this.processLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        LinkedList<Service> services = goods.discounts;
        if (services != null && services.size() >= 1)
        {
            if (this.processAdapter != null)
            {
                this.processAdapter.items = services;
                this.processAdapter.notifyDataSetChanged();
            }
            else
            {
                this.processAdapter = new ServiceAdapter(this.context,
                        services,
                        R.layout.it_processe,
                        new ProcessCheckListener(this));
                this.processList.setAdapter(this.processAdapter);
            }

            ViewGroup.LayoutParams layout = this.processList.getLayoutParams();
            if (layout != null)
            {
                // The height is again 70 dp per row, so 2 promotions at density 3.0 give 420 px.
                layout.height = (int)(metrics.density * services.size() * 70f);
                this.processList.setLayoutParams(layout);
            }
        }
        else if (this.processAdapter != null)
        {
            // Clears promotions left over from a goods bound earlier to this recycled row.
            this.processAdapter.items = null;
            this.processAdapter.notifyDataSetChanged();
        }

        // 蒙版布局高度同父布局
        if (this.shadowLayout.getVisibility() == View.VISIBLE)
        {
            // getItemHeight is scaled by density to pixels, so 100 at 2.0 gives 200 px. A negative
            // top margin of the same size pulls the overlay up over the row content laid out
            // before it.
            int height = (int)(goods.getItemHeight() * metrics.density);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
            // 布局上移
            layout.setMargins(0, -height, 0, 0);
            shadowLayout.setLayoutParams(layout);
        }

        // 复购
        if (goods.repurPrice > 0 && goods.repurLimit > 0)
        {
            text = this.context.getResources().getString(R.string.shopcart_repurchase_cont);
            // repurLimit and repurPrice are divided by 100 before formatting, so 250 becomes 2.5.
            // They fill the {{a}} and {{b}} placeholders of the string resource.
            String amountText = AppUtils.formatDecimal(1.0 * goods.repurLimit / 100, 1);
            text = text.replace("{{a}}", amountText);
            amountText = AppUtils.formatDecimal(1.0 * goods.repurPrice / 100, 1);
            text = text.replace("{{b}}", amountText);
            this.repurchaseText.setText(text);
            this.repurchaseText.setVisibility(View.VISIBLE);
        }
        else
        {
            this.repurchaseText.setVisibility(View.GONE);
        }

        // 预售或者新用户价
        if (this.prePriceText != null)
        {
            // priceMode 88 with a positive originalPrice and priceMode 66 with a positive
            // prepPrice each show a note and strike through the regular price views. Every other
            // case hides the note and removes the strike.
            if (goods.priceMode == 88 && goods.originalPrice > 0)
            {
                text = this.context.getResources().getString(R.string.shopcart_newuser);
                text = text.replace("{{a}}", AppUtils.formatPrice(goods.originalPrice));
                this.prePriceText.setText(text);
                this.prePriceText.setVisibility(View.VISIBLE);
                strikePrices();
            }
            else if (goods.priceMode == 66 && goods.prepPrice > 0)
            {
                // 预售价
                text = this.context.getResources().getString(R.string.shopcart_prepbuy_price);
                text = text.replace("{{a}}", AppUtils.formatPrice(goods.prepPrice));
                this.prePriceText.setText(text);
                this.prePriceText.setVisibility(View.VISIBLE);
                strikePrices();
            }
            else
            {
                this.prePriceText.setVisibility(View.GONE);
                // A recycled row may still carry the strike of an earlier item.
                this.priceYuanText.setPaintFlags(this.priceYuanText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                this.priceRmbText.setPaintFlags(this.priceRmbText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                this.unitText.setPaintFlags(this.unitText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                this.priceUnitText.setPaintFlags(this.priceUnitText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                this.priceDecimText.setPaintFlags(this.priceDecimText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // 限量
            if (goods.saleMax > 0)
            {
                text = this.context.getResources().getString(R.string.shopcart_salemax);
                text = text + AppUtils.formatDecimal(goods.saleMax, 1) + minUnit;
                this.saleMaxText.setText(text);
                this.saleMaxText.setVisibility(View.VISIBLE);
            }
            else
            {
                this.saleMaxText.setVisibility(View.GONE);
            }
        }

        // The presale mark depends only on prepPrice, not on priceMode, so it can show while the
        // mode-66 price note does not.
        if (goods.prepPrice > 0)
        {
            // 预售
            text = this.context.getResources().getString(R.string.shopcart_prepbuy);
            this.prepayMark.setText(text);
            this.prepayMark.setVisibility(View.VISIBLE);

            // Mark与预付款位置微调
            int width = ((LinearLayout.LayoutParams)this.iconImage.getLayoutParams()).width;
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)this.prepayMark.getLayoutParams();
            float density = metrics.density;
            // The offset is the icon width minus 3 dp. A width of 200 px at density 2.0 gives an
            // offset of 194, a top margin of -194 and a bottom margin of 194 - 44 = 150.
            int offset = (int)(width - 3.00f * density);
            layout.setMargins(0, -offset, 0, (int)(offset - density * 22.0f));
        }
        else
        {
            this.prepayMark.setVisibility(View.GONE);
        }

        // 选中
        this.selectCheck.setChecked(status == 0 && goods.expanded);
        this.selectCheck.setEnabled(status == 0 ? true : false);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.goods_img_icon:
            {
                if (this.selectListener != null)
                {
                    int position = this.position;
                    // The goods is read from the fragment's current list rather than from the
                    // bound goods. It is null when that list is null, and the page is then started
                    // with a null extra.
                    ShopcartFragment fragment = ((ShopcartToggleListener)this.selectListener).shopcart;
                    LinkedList<Goods> items = fragment.cartAdapter.items;
                    Goods goods = items != null ? items.get(position) : null;
                    Activity activity = fragment.getActivity();
                    Intent intent = new Intent(activity.getApplicationContext(), GoodsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods", goods);
                    intent.putExtras(bundle);
                    fragment.startActivity(intent);
                }

                break;
            }
            case R.id.goods_sale_add:
            {
                if (this.selectListener != null)
                {
                    int position = this.position;
                    ShopcartFragment fragment = ((ShopcartToggleListener)this.selectListener).shopcart;
                    // Taps are ignored while the fragment is not idle.
                    if (!fragment.idle)
                    {
                        break;
                    }
                    LinkedList<Goods> items = fragment.cartAdapter.items;
                    Goods goods = items != null ? items.get(position) : null;
                    if (goods == null)
                    {
                        fragment.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                        break;
                    }
                    // With rate 2, saleStep 1 and saleMax 2, count 3 exceeds the limit and a toast
                    // shows. When saleMax is 0 the limit check is skipped and only stock is
                    // compared.
                    double count = goods.rate + goods.saleStep;
                    String message;
                    if (goods.saleMax > 0.0 && count > goods.saleMax)
                    {
                        // 超过限购数量
                        message = fragment.getResources().getString(R.string.shopcart_maxlimit)
                                + AppUtils.formatDecimal(goods.saleMax, 1) + goods.unitName;
                    }
                    else if (count > goods.stock)
                    {
                        // 超过库存
                        message = fragment.getResources().getString(R.string.shopcart_less)
                                + AppUtils.formatDecimal(goods.stock, 1) + goods.unitName;
                    }
                    else
                    {
                        // Only a step that passes both checks is sent. break skips the toast
                        // below.
                        fragment.submitCartChange(position, goods, goods.saleStep, false);
                        break;
                    }
                    Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_SHORT).show();
                }

                break;
            }
            case R.id.goods_sale_reduce:
            {
                if (this.selectListener != null)
                {
                    int position = this.position;
                    ShopcartFragment fragment = ((ShopcartToggleListener)this.selectListener).shopcart;
                    if (!fragment.idle)
                    {
                        break;
                    }
                    LinkedList<Goods> items = fragment.cartAdapter.items;
                    Goods goods = items != null ? items.get(position) : null;
                    if (goods == null)
                    {
                        fragment.showToast(R.string.server_data_error, Toast.LENGTH_LONG);
                        break;
                    }
                    double step = goods.saleStep;
                    // With rate 3, step 1 and saleMin 2, count is 2 and -1 is submitted. With rate
                    // 2, count is 1, which is below 2, so a dialog asks instead, and
                    // ConfirmDeductListener receives the position and goods for the yes case.
                    double count = goods.rate - step;
                    if (!(count <= 0.0) && !(count < goods.saleMin))
                    {
                        fragment.submitCartChange(position, goods, -step, false);
                        break;
                    }
                    // 低于起购数量时确认是否删除
                    String title = fragment.getResources().getString(R.string.shopcart_reduce_title);
                    String message = fragment.getResources().getString(R.string.shopcart_reduce_msg);
                    String yes = fragment.getResources().getString(R.string.sys_yes);
                    String cancel = fragment.getResources().getString(R.string.sys_cancel);
                    fragment.app.showConfirmDialog(yes, cancel, title, message,
                            new ConfirmDeductListener(fragment, position, goods), new NoOpConfirmListener(fragment),
                            fragment.getActivity(), R.drawable.ic_ask);
                }

                break;
            }
            case R.id.shopcart_check_select:
            {
                // The state is flipped here in code, and the next lines read the new value back.
                this.selectCheck.setChecked(!this.selectCheck.isChecked());
                if (this.selectListener != null)
                {
                    int position = this.position;
                    boolean checked = this.selectCheck.isChecked();
                    ShopcartFragment fragment = ((ShopcartToggleListener)this.selectListener).shopcart;
                    LinkedList<Goods> items = fragment.cartAdapter.items;
                    Goods goods = items != null ? items.get(position) : null;
                    if (goods != null)
                    {
                        goods.expanded = checked;
                        ToggleItemAdapter adapter = fragment.cartAdapter;
                        // The same goods object is set back and the adapter is notified.
                        // resizeGoodsList and updateTotals then see the new expanded flag.
                        adapter.items.set(position, goods);
                        adapter.notifyDataSetChanged();
                        fragment.resizeGoodsList(false);
                        fragment.updateTotals(false);

                        // 统计可选和已选商品数量
                        LinkedList<Goods> cartItems = fragment.cartAdapter.items;
                        int enabledCount = 0;
                        int selectedCount = 0;
                        // Example: 4 rows, 3 of them with status 0, and all 3 expanded: select-all
                        // gets checked. If only 2 are expanded it is unchecked. Rows with another
                        // status never count.
                        for (int i = 0; cartItems != null && i < cartItems.size(); i++)
                        {
                            Goods item = cartItems.get(i);
                            if (item.status == 0)
                            {
                                enabledCount++;
                                if (item.expanded)
                                {
                                    selectedCount++;
                                }
                            }
                        }
                        // Select-all is checked only when every status 0 item is selected and at
                        // least one is. The delete button hides when nothing is selected.
                        fragment.selectAllCheck.setChecked(enabledCount == selectedCount && selectedCount > 0);
                        fragment.deleteView.setVisibility(selectedCount <= 0 ? View.GONE : View.VISIBLE);
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    /** 原价和现价加删除线 */
    public final void strikePrices()
    {
        // 应用中线样式
        this.priceYuanText.setPaintFlags(this.priceYuanText.getPaintFlags() |
                                         Paint.STRIKE_THRU_TEXT_FLAG);
        // OR adds the strike and keeps the other paint flags. bindDetail removes it with AND NOT
        // on the same five views, so both places must list the same views.
        this.priceRmbText.setPaintFlags(this.priceRmbText.getPaintFlags() |
                                        Paint.STRIKE_THRU_TEXT_FLAG);
        this.unitText.setPaintFlags(this.unitText.getPaintFlags() |
                                    Paint.STRIKE_THRU_TEXT_FLAG);
        this.priceUnitText.setPaintFlags(this.priceUnitText.getPaintFlags() |
                                         Paint.STRIKE_THRU_TEXT_FLAG);
        this.priceDecimText.setPaintFlags(this.priceDecimText.getPaintFlags() |
                                          Paint.STRIKE_THRU_TEXT_FLAG);

    }
}
