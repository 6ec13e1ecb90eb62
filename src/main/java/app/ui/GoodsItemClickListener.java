/*
 * Handles row clicks in an adapter view on the goods screen by showing a short toast with the
 * clicked row's position.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import net.renvodor.masses.GoodsActivity;

public class GoodsItemClickListener implements AdapterView.OnItemClickListener {
    public final GoodsActivity activity;
    public final Activity context;

    public GoodsItemClickListener(GoodsActivity _activity, Activity _context) {
        activity = _activity;
        context = _context;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The message is a fixed prefix followed by the zero-based position, so the fourth row
        // shows the prefix plus 3; the toast uses context, not activity.
        String msg = "Cookerys~" + i;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
