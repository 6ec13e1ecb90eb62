/*
 * Routes taps on hot-sale rows back to HomeFragment. Each call reads the row from
 * fragment.hotsaleAdapter.items at the given position, or uses null when the adapter holds no
 * list, and passes it to the fragment's detail opener or its onGoodsBuy handler.
 */
package app.ui;

import java.util.LinkedList;

import app.data.Goods;
import app.ui.adapter.ItemActionAdapter;

/**
 * Hot-sale list: a cover tap opens the goods detail, and onItemRemove serves as the buy action for
 * that row.
 */
public class HotsaleCoverListener implements ItemActionAdapter.ItemActionListener {
    public final HomeFragment fragment;

    public HotsaleCoverListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(int position) {
        // The list is read at tap time, not when the listener is built, so a list swapped into the
        // adapter later is still used.
        LinkedList<Goods> items = fragment.hotsaleAdapter.items;
        fragment.openGoodsDetail(items == null ? null : items.get(position));
    }

    @Override
    public void onItemRemove(int position) {
        LinkedList<Goods> items = fragment.hotsaleAdapter.items;
        HomeFragment.onGoodsBuy(fragment, items == null ? null : items.get(position));
    }
}
