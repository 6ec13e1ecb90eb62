package app.adapter.holder;

import java.util.LinkedList;

import app.ui.ShopcartToggleListener;
import app.ui.adapter.ServiceAdapter;
import app.data.Service;

/**
 * 参与活动选中事件处理类
 * 
 */
public class ProcessCheckListener implements ServiceAdapter.OnCheckedListener
{
    /**
     * Row holder whose discount adapter this listener updates.
     */
    public final GoodsDetailHolder host;

    /**
     * 构造函数
     * 
     * @param holder GoodsDetailHolder
     */
    public ProcessCheckListener(GoodsDetailHolder holder)
    {
        this.host = holder;
    }

    @Override
    public void onCheckedChanged(int position, boolean checked)
    {
        GoodsDetailHolder holder = this.host;
        if (holder.processAdapter != null)
        {
            LinkedList<Service> items = holder.processAdapter.items;
            LinkedList<Service> updates = new LinkedList<Service>();
            for (int i = 0; items != null && i < items.size(); i++)
            {
                Service item = items.get(i);
                // Single choice: only the tapped row keeps the new state. Unchecking it leaves no
                // discount checked.
                item.checked = i == position ? checked : false;

                updates.add(item);
            }

            if (holder.selectListener != null)
            {
                // selectListener must be a ShopcartToggleListener. Totals run before the list swap, and
                // they still see the new flags because the Service objects were changed in place.
                ShopcartToggleListener shopcartHolder = (ShopcartToggleListener)holder.selectListener;
                shopcartHolder.shopcart.updateTotals(false);
            }

            holder.processAdapter.items = updates;
            holder.processAdapter.notifyDataSetChanged();
        }
    }
}
