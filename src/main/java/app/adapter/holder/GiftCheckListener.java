/*
 * Keeps the gift list of a GoodsDetailHolder single-choice. When a gift row reports a check
 * change, each gift's selected flag is rewritten so that only the tapped row can stay selected,
 * and then the holder's gift adapter is refreshed.
 */
package app.adapter.holder;

import java.util.LinkedList;

import app.ui.adapter.GiftAdapter;
import app.data.Sku;

/**
 * 赠品选中事件处理类
 * 
 */
public class GiftCheckListener implements GiftAdapter.OnGiftCheckedListener
{
    public final GoodsDetailHolder host;

    /**
     * 构造函数
     * 
     * @param holder GoodsDetailHolder
     */
    public GiftCheckListener(GoodsDetailHolder holder)
    {
        this.host = holder;
    }

    @Override
    public void onItemChecked(int position, boolean checked)
    {
        GoodsDetailHolder holder = this.host;
        if (holder.giftAdapter != null)
        {
            LinkedList<Sku> items = holder.giftAdapter.items;
            LinkedList<Sku> updates = new LinkedList<Sku>();
            for (int i = 0; items != null && i < items.size(); i++)
            {
                Sku item = items.get(i);
                // With three gifts and position 1 checked, the flags become false, true, false;
                // unchecking position 1 leaves all three false.
                item.selected = i == position ? checked : false;

                updates.add(item);
            }

            // The new list holds the same Sku objects, so the flags written above are also seen by
            // anyone holding the old list.
            holder.giftAdapter.items = updates;
            holder.giftAdapter.notifyDataSetChanged();
        }
    }
}
