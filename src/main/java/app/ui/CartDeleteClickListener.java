/*
 * Handles the confirm button of a delete dialog. It sends every checked goods item in the cart
 * fragment's list to the fragment for removal, or warns when nothing is checked.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import app.data.Goods;

import java.util.LinkedList;

import net.renvodor.masses.R;

public class CartDeleteClickListener implements
		DialogInterface.OnClickListener {
	public final ShopcartFragment cart;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 删除购物车商品:
		int count = 0;
		LinkedList<Goods> items = cart.cartAdapter.items;
		for (int i = 0; (items != null && i < items.size()); i++) {
			// The expanded flag serves as the checked mark; a null item list counts as zero
			// checked.
			if (items.get(i).expanded)
				count++;
		}
		if (count < 1) {
			cart.showToast(R.string.shopcart_nosel, Toast.LENGTH_SHORT);
			cart.deleteView.setVisibility(View.GONE);
			return;
		}

		for (int i = 0; (items != null && i < items.size()); i++) {
			Goods goods = items.get(i);
			if (!goods.expanded) {
				// not selected item;
				continue;
			}
			// Each checked item is sent with the negative of its rate as the change and true as
			// the last argument.
			cart.submitCartChange(i, goods, -goods.rate, true);
		}

	}

	public CartDeleteClickListener(ShopcartFragment cart) {
		this.cart = cart;
	}
}
