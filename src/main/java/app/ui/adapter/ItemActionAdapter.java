/*
 * Abstract base for goods list adapters that keeps one ItemActionListener, reporting clicks and
 * removals by row position; subclasses may pass null when their rows need no callbacks.
 */
package app.ui.adapter;

import android.content.Context;

import java.util.LinkedList;

import app.data.Goods;

/**
 * 点击事件列表适配器
 */
public abstract class ItemActionAdapter extends BaseListAdapter<Goods> {
    public ItemActionListener listener = null; // 列表项点击事件监听器

    public interface ItemActionListener {
        void onItemClick(int position);
        void onItemRemove(int position);
    }

    public ItemActionAdapter(Context context, LinkedList<Goods> items, int layoutRes, ItemActionListener listener) {
        super(context, items, layoutRes);
        this.listener = listener;
    }
}
