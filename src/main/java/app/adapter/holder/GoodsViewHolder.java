/*
 * Holds the views of one goods row and fills them from a Goods record. The constructor inflates
 * the layout without attaching it and looks up views, some of which a layout may lack. It also
 * makes itself the click listener for the sale button and the image. bind records the listener and
 * position that onClick later reports, then sets the texts, prices and freshness markers.
 * showPriceOff and adjustMarkerMargins use negative top margins to pull overlay labels up over the
 * image. onClick sends a tap on the sale button to onItemRemove and a tap on the image to
 * onItemClick.
 */
package app.adapter.holder;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Goods;
import app.ui.adapter.ItemActionAdapter.ItemActionListener;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.MarkTextView;

public class GoodsViewHolder implements View.OnClickListener {

    public BirdImageView iconImage;
    public TextView nameText;
    public TextView originText;
    public TextView unitText;
    public TextView priceUnitText, priceDecimText;
    /**
     * The constructor never looks this view up, so showPriceOff does nothing while it stays null.
     */
    public MarkTextView priceOffText;

    public TextView saleButton;

    public LinearLayout freshnessLayout;
    public TextView freshnessBadgeText;
    public TextView freshnessNameText;
    public TextView freshnessNoteText;

    public View itemView;
    public Context context;
    /**
     * listener and position are replaced on each bind, so onClick always reports the item that was
     * bound last.
     */
    public ItemActionListener listener;
    public int position;

    public GoodsViewHolder(Context context, ViewGroup parent, int itemLayoutId, int position) {

        this.context = context;
        this.position = position;

        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is given so layout params resolve, but attachToRoot is false because the
        // owner adds the view itself.
        View convertView = inflater.inflate(itemLayoutId, parent, false);

        iconImage = (BirdImageView) convertView.findViewById(R.id.goods_img_icon);
        nameText = (TextView) convertView.findViewById(R.id.goods_txv_name);
        originText = (TextView) convertView.findViewById(R.id.goods_txv_origin);
        priceUnitText = (TextView)convertView.findViewById(R.id.goods_price_uint);
        priceDecimText = (TextView)convertView.findViewById(R.id.goods_price_decim);
        saleButton = (TextView) convertView.findViewById(R.id.goods_sale_button);
        unitText = (TextView) convertView.findViewById(R.id.goods_unit);

        freshnessLayout = (LinearLayout)convertView.findViewById(R.id.goods_gt);
        freshnessBadgeText = (TextView)convertView.findViewById(R.id.goods_gt_name1);
        freshnessNameText = (TextView)convertView.findViewById(R.id.goods_gt_name);
        freshnessNoteText = (TextView)convertView.findViewById(R.id.goods_gt_note);

        // Only the views a layout actually contains get the click listener.
        if (saleButton != null) {
            saleButton.setOnClickListener(this);
        }
        if (iconImage != null) {
            iconImage.setOnClickListener(this);
        }

        itemView = convertView;
    }

    /**
     * iconImage and nameText are used without null checks, so every layout must contain them; all
     * the other views are optional.
     */
    public void bind(int position, Goods goods, int cornerRadius, ItemActionListener listener) {

        this.listener = listener;
        this.position = position;

        iconImage.loadImage(goods.thumbnail, true, cornerRadius);

        nameText.setText(goods.name);

        if (originText != null) {
            originText.setText(goods.origin);
        }
        if (unitText != null) {
            StringBuilder sb = new StringBuilder();
            // Builds the per-unit suffix, e.g. unitName "kg" shows "/kg".
            sb.append("/").append(goods.unitName);
            unitText.setText(sb.toString());
        }

        if (priceUnitText != null) {
            // price is kept in hundredths: 1250 shows "12" here, and getPriceText supplies the
            // part after the point.
            priceUnitText.setText(String.valueOf(goods.price / 100));
        }
        if (priceDecimText != null) {
            priceDecimText.setText(goods.getPriceText());
        }
        if (saleButton != null) {

            Resources resource = context.getResources();

            // A countGrade above 1 shows the choice label; 1 or less shows the add label.
            String buy = resource.getString(goods.countGrade > 1 ? R.string.goods_buy_chioce : R.string.goods_buy_add);
            saleButton.setText(buy);
        }

        BirdApplication app = (BirdApplication) context.getApplicationContext();
        if (freshnessLayout != null) {
            // Types 5 and 6 get cr_ice and type 7 and up get cr_ice_deep. Name and note come from
            // app.freshnessTypes indexed by goodsType, so that array needs an entry for every type
            // that reaches here.
            if (goods.goodsType >= 5) {

                Resources resource = context.getResources();
                int colorRes = goods.goodsType < 7 ? R.color.cr_ice : R.color.cr_ice_deep;
                int color = resource.getColor(colorRes);

                freshnessLayout.setBackgroundColor(color);

                freshnessNameText.setText(app.freshnessTypes[goods.goodsType].name);
                freshnessNoteText.setText(app.freshnessTypes[goods.goodsType].note);

                freshnessNoteText.setTextColor(color);
                // Only one freshness marker is shown at a time, so the small badge is hidden
                // whenever the wide block is visible.
                freshnessLayout.setVisibility(View.VISIBLE);

                if (freshnessBadgeText != null) {
                    freshnessBadgeText.setVisibility(View.GONE);
                }

            } else if (goods.goodsType >= 1 && freshnessBadgeText != null) {

                // Types 1 to 4 show a small bordered badge: 1 yellow, 3 cherry, 2 and 4 green.
                // Without freshnessBadgeText these types fall through to the branch that hides both
                // markers.
                int background = R.drawable.bg_border_green_square;
                int textColor = R.color.cr_green;

                if (goods.goodsType == 1) {

                    background = R.drawable.bg_border_yellow_square;
                    textColor = R.color.cr_yellow;

                } else if (goods.goodsType == 3) {

                    background = R.drawable.bg_border_cherry_square;
                    textColor = R.color.cr_cherry;
                }

                Resources resource = context.getResources();
                int color = resource.getColor(textColor);

                freshnessBadgeText.setBackgroundResource(background);
                freshnessBadgeText.setText(app.freshnessTypes[goods.goodsType].name);
                freshnessBadgeText.setTextColor(color);

                freshnessLayout.setVisibility(View.GONE);
                freshnessBadgeText.setVisibility(View.VISIBLE);

            } else {

                // Type 0 or below, or a layout without the badge view, hides both markers.
                freshnessLayout.setVisibility(View.GONE);
                if (freshnessBadgeText != null) {

                    freshnessBadgeText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Lifts the discount label up over the image. top = width − 8dp and bottom = top − 26dp. With
     * density 2 and width 300, top is 284 and bottom is 232. The label then adds height minus 52px
     * to the layout, which is zero for a 26dp-tall label.
     */
    public void showPriceOff(int width, String text) {

        if (priceOffText == null) return;

        priceOffText.setText(text);

        // 元素位置
        Resources resource = context.getResources();
        DisplayMetrics dm = resource.getDisplayMetrics();

        // The cast needs the label's parent to use margin-capable layout params.
        ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) priceOffText.getLayoutParams();

        int top = (int)(width - 8.0f * dm.density);
        int bottom = (int)(top - 26.0f * dm.density);

        margin.setMargins(0, -top, 0, bottom);
        priceOffText.setLayoutParams(margin);
        priceOffText.setVisibility(View.VISIBLE);
    }

    /**
     * A width of 0 or less falls back to the image's layout width. A MATCH_PARENT (−1) or
     * WRAP_CONTENT (−2) width is still under 1, so it is logged and margins are computed from it
     * anyway.
     */
    public void adjustMarkerMargins(int width) {

        if (width <= 0) {
            ViewGroup.LayoutParams lp = iconImage.getLayoutParams();
            if ( lp != null) {
                width = lp.width;
            }
        }
        if (width < 1) {
            Log.e("GoodsViewHolder", "setTypeMarker width=0");
        }

        if (freshnessLayout != null) {

            Resources resource = context.getResources();
            DisplayMetrics dm = resource.getDisplayMetrics();

            // 元素A
            LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams) freshnessLayout.getLayoutParams();

            // The wide block moves up by width − 5dp and reserves that minus 52dp below. With
            // density 3 and width 330 that is top 315 and bottom 159, so a 52dp-tall block adds no
            // height.
            int top = (int) (width - 5.0f * dm.density);
            int bottom = (int) (top - 52.0f * dm.density);

            margin.setMargins(0, -top, 0, bottom);
            freshnessLayout.setLayoutParams(margin);

            // 元素B
            if (freshnessBadgeText != null) {

                // The cast needs a LinearLayout parent. The badge uses 8dp and 27dp, so a
                // 27dp-tall badge adds no net height.
                margin = (LinearLayout.LayoutParams) freshnessBadgeText.getLayoutParams();
                top = (int) (width - 8.0f * dm.density);
                bottom = (int) (top - 27.0f * dm.density);

                margin.setMargins(0, -top, 0, bottom);
                freshnessBadgeText.setLayoutParams(margin);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // The sale button reports onItemRemove, not an add, with the position from the last bind.
        if (view.getId() == R.id.goods_sale_button) {

            if (listener != null) {
                listener.onItemRemove(position);
            }

        } else if (view.getId() == R.id.goods_img_icon) {

            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }
}
