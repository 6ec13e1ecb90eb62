package app.adapter.holder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.Goods;
import app.util.DebugLog;
import net.renvodor.masses.R;

public class GoodsTypeHolder extends GoodsItemHolder {

    public TextView typeView;

    public GoodsTypeHolder(Context ctx, ViewGroup parent, int layout, int pos) {
        super(ctx, parent, layout, pos);

        typeView = itemView.findViewById(R.id.goods_tv_type);
        itemView.setTag(this);
    }

    /**
     * Base fields are bound with no corner radius (0) and no listener. The type label is colored
     * by priceMode: 1 orange, 2 black, anything else green.
     */
    public void bindType(int pos, Goods goods) {
        super.bind(pos, goods, 0, null);
        typeView.setText(goods.subname);
        int labelColor = R.color.cr_green;
        if(goods.priceMode == 1){
            labelColor = R.color.cr_orange;
        }else if(goods.priceMode == 2){
            labelColor = R.color.cr_black;
        }

        DebugLog.d(DebugLog.builder("resv1="), goods.priceMode, "Tag");
        // Context.getColor needs API level 23 or higher.
        typeView.setBackgroundColor(context.getColor(labelColor));
    }
}
