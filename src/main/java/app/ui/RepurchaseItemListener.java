/*
 * Handles taps on the shopping cart's repurchase list. A row click opens the goods detail. The
 * row's other action adds the goods to the cart, or opens a page when login or a count choice is
 * needed. Rows are read from fragment.repurchaseAdapter.items at tap time.
 */
package app.ui;

import app.util.DebugLog;

import app.ui.adapter.ItemActionAdapter;
import app.data.Goods;

import java.util.LinkedList;

// 购物车项点击事件
public class RepurchaseItemListener implements ItemActionAdapter.ItemActionListener {
	public final ShopcartFragment fragment;

	@Override
	public void onItemClick(int position) {
		LinkedList<Goods> items = fragment.repurchaseAdapter.items;
		Goods goods = items == null ? null : items.get(position);
		fragment.openGoodsDetail(goods);
	}

	/**
	 * Login is checked before the item is used.
	 */
	@Override
	public void onItemRemove(int position) {
		// get selected item
		LinkedList<Goods> items = fragment.repurchaseAdapter.items;
		Goods goods = items == null ? null : items.get(position);
		// An anonymous user is sent to login first, and the goods read above then goes unused.
		if (fragment.app.user == null) {
			fragment.openLogin();
			return;
		}

		DebugLog.appendIntAndLog(DebugLog.newBuilder("goods.count_grade="), goods.countGrade, "FragmentShopcart");
		// Goods with at most one count grade are added straight to the cart in saleStep units.
		// Others open the detail page to choose.
		if (goods.countGrade <= 1) {
			// ShopcartCallback receives the add-to-cart reply on behalf of this fragment.
			fragment.app.addToCart(goods, goods.saleStep, new ShopcartCallback(fragment));
		} else {
			fragment.openGoodsDetail(goods);
		}
	}
	
	public RepurchaseItemListener(ShopcartFragment fragment) {
		this.fragment = fragment;
	}
}
