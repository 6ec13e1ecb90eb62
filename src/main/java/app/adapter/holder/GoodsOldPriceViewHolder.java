/*
 * Shows a goods row that can carry a promotion price, with the regular price struck through beside
 * it and a savings label. The constructor finds the old-price views, draws a line through their
 * text and hides the old-price block. bindBase first runs the inherited bind with corner radius 0.
 * For status 4 it then puts prepPrice in the main price slots and shows the regular price and
 * savings label; for any other status it hides both. Marker margins are adjusted last, with width
 * 0.
 */
package app.adapter.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Goods;
import app.net.http.AppUtils;
import app.ui.adapter.ItemActionAdapter.ItemActionListener;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.MarkTextView;

public class GoodsOldPriceViewHolder extends GoodsItemHolder {

    public TextView oldPriceUnitText, oldPriceDecimText;
    public LinearLayout oldPriceLayout;

    public GoodsOldPriceViewHolder(Context context,  ViewGroup parent, int itemLayoutId, int position) {
        super(context, parent, itemLayoutId, position);

        View convertView = itemView;

        oldPriceLayout = (LinearLayout)convertView.findViewById(R.id.goods_lyo_price_old);
        oldPriceDecimText = (TextView)convertView.findViewById(R.id.goods_price_decim_old);
        oldPriceUnitText = (TextView)convertView.findViewById(R.id.goods_price_uint_old);

        priceOffText = (MarkTextView)convertView.findViewById(R.id.goods_price_off);

        if (oldPriceUnitText != null) {

            // OR-ing in STRIKE_THRU_TEXT_FLAG keeps the other paint flags. The unit view is the
            // only one checked, so a layout that has it must also have the decimal, currency and
            // yuan views.
            oldPriceDecimText.setPaintFlags(oldPriceUnitText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceUnitText.setPaintFlags(oldPriceUnitText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TextView oldPriceRmbText = (TextView)convertView.findViewById(R.id.goods_price_rmb_old);
            oldPriceRmbText.setPaintFlags(oldPriceRmbText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TextView oldPriceYuanText = (TextView)convertView.findViewById(R.id.goods_price_yuan_old);
            oldPriceYuanText.setPaintFlags(oldPriceYuanText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        if (oldPriceLayout != null) {
            // The block stays hidden until bindBase meets a promotion item.
            oldPriceLayout.setVisibility(View.GONE);
        }
        // The holder is stored as the row's tag so it can be fetched back from the view.
        convertView.setTag(this);
    }

    @Override
    public void bindBase(int position, Goods goods, ItemActionListener listener) {

        // The inherited bind runs first, so the promotion values set below replace the price text
        // it leaves.
        super.bind(position, goods, 0, listener);

        // status 4: promotion price
        if (goods.status == 4) {

            if (priceUnitText != null) {
                // Prices are integers in hundredths; prepPrice 1999 gives "19" here, because 1999
                // / 100 is 19 by integer division.
                priceUnitText.setText(String.valueOf(goods.prepPrice / 100));
            }
            if (priceDecimText != null) {
                priceDecimText.setText(AppUtils.formatFractionPart(goods.prepPrice));
            }
            if (oldPriceUnitText != null) {
                oldPriceUnitText.setText(String.valueOf(goods.price / 100));
            }
            if (oldPriceDecimText != null) {
                oldPriceDecimText.setText(goods.getPriceText());
            }
            if (oldPriceLayout != null) {
                oldPriceLayout.setVisibility(View.VISIBLE);
            }
            if (priceOffText != null) {

                priceOffText.setVisibility(View.VISIBLE);

                Resources resource = context.getResources();
                // The label is the money_save string followed by rankA and a percent sign, so
                // rankA 15 ends in "15%".
                String save = resource.getString(R.string.money_save) + goods.rankA  + "%";

                priceOffText.setText(save);
            }

        } else {

            // A reused row that last showed a promotion item would otherwise keep its old-price
            // block and savings label.
            if (oldPriceLayout != null) {
                oldPriceLayout.setVisibility(View.GONE);
            }
            if (priceOffText != null) {
                priceOffText.setVisibility(View.GONE);
            }
        }

        adjustMarkerMargins(0);
    }
}
