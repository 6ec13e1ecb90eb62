/*
 * Dialog confirm handler that submits a cart change of minus item.rate for the item at position,
 * with true as the last flag; e.g. a rate of 2 sends -2.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.Goods;

public class ConfirmDeductListener implements DialogInterface.OnClickListener {
    public final Goods item;
    public final int position;
    public final ShopcartFragment fragment;

    public ConfirmDeductListener(ShopcartFragment fragment, int position, Goods item) {
        this.fragment = fragment;
        this.position = position;
        this.item = item;
    }

    public void onClick(DialogInterface dialog, int which) {
        fragment.submitCartChange(position, item, -item.rate, true);
    }
}
