/*
 * Receives gift check events from the gift adapter for the goods screen; onItemChecked ignores the
 * position and checked state.
 */
package app.ui;

import app.ui.adapter.GiftAdapter;

import net.renvodor.masses.GoodsActivity;

public class GoodsActivityListener implements GiftAdapter.OnGiftCheckedListener {
    public final GoodsActivity activity;

    public GoodsActivityListener(GoodsActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onItemChecked(int position, boolean isCheck) {

    }
}
