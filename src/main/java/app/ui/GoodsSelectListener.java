package app.ui;

import app.ui.adapter.ServiceAdapter;

import net.renvodor.masses.GoodsActivity;

public class GoodsSelectListener implements ServiceAdapter.OnCheckedListener {
    public final GoodsActivity activity;

    /**
     * Checkbox changes are received but have no effect on the activity.
     */
    public GoodsSelectListener(GoodsActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onCheckedChanged(int position, boolean isChecked) {

    }
}
