/*
 * Click listener for the goods screen's clickable adapter; onItemClick takes no action for any
 * position.
 */
package app.ui;

import app.ui.adapter.ClickableAdapter;

import net.renvodor.masses.GoodsActivity;

public class GoodsIndexListener implements ClickableAdapter.OnItemClickListener {
    public final GoodsActivity activity;

    public GoodsIndexListener(GoodsActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onItemClick(int position) {
    }
}
