/*
 * Handles taps on a CookeryPopup's goods grid. A goods with status 10 opens GoodsActivity with the
 * goods in its extras. Status 0 and status 11 toggle between selected and deselected and then
 * recount the popup's summary labels. Other statuses, such as 3, ignore taps. The listener reads
 * and writes the popup's goodsAdapter items directly, so it relies on requestGoods having created
 * that adapter.
 */
package app.popup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.LinkedList;

import app.data.Goods;
import app.util.DebugLog;
import net.renvodor.masses.GoodsActivity;

public class GoodsItemClickListener
        implements AdapterView.OnItemClickListener {

    public final CookeryPopup popup;

    public GoodsItemClickListener(CookeryPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        DebugLog.logInt("mGvGoods Click=", position, "TAG");

        LinkedList<Goods> goodss = popup.goodsAdapter.items;
        // When the adapter list is null, goods is null and the tap is ignored.
        Goods goods = goodss == null ? null : goodss.get(position);

        if (goods == null) {
            return;
        }

        // 10: 进入商品详情; 0/11: 切换选中状态
        if (10 == goods.status) {
            // app.currentActivity is the screen showing the popup (main, recipe or my recipes).
            BaseActivity activity = popup.app.currentActivity;
            Intent intent = new Intent(
                    activity.getApplicationContext(),
                    GoodsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("goods", goods);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else if (11 == goods.status ||
                   0 == goods.status) {
            // Status 0 becomes 11 and 11 becomes 0. The same object is put back at its position
            // before the grid redraws.
            final int beginStatus = goods.status;

            goods.status = (11 == beginStatus) ? 
                            0 : 11;
            popup.goodsAdapter.items.set(position, goods);
            popup.goodsAdapter.notifyDataSetChanged();

            int salNum = 0;
            int noSaleNum = 0;
            goodss = popup.goodsAdapter.items;
            int size = goodss != null ? goodss.size() : 0;

            // Recount: flagged goods and status 3 count as not for sale, status 11 counts toward
            // neither, and everything else counts as selected. Example: statuses 0, 11 and 3 give
            // 1 selected, 1 not for sale and 3 in total.
            for (int i = 0; i < size; i++) {
                goods = goodss.get(i);
                if (goods.flag > 0 || 3 == goods.status) {
                    noSaleNum++;
                } else {
                    if (11 != goods.status) {
                        salNum++;
                    }
                }
            }

            popup.allCountText.setText(String.valueOf(size));
            popup.selCountText.setText(String.valueOf(salNum));
            popup.noSaleCountText.setText(String.valueOf(noSaleNum));
        }
    }
}
