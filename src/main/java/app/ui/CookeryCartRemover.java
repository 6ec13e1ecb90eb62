/*
 * Lets the cookery menu popup delete one picked dish from the fragment's selection, keeping the
 * count badge in step with it.
 */
package app.ui;

import android.view.View;

import java.util.LinkedList;

import app.data.Cookery;
import app.popup.CookeryPopup;

public class CookeryCartRemover implements
		CookeryPopup.CookeryProvider {

	public final CookeryFragment fragment;

	@Override
	public LinkedList<Cookery> removeCookery(int index) {
		fragment.selectedItems.remove(index);
		fragment.selectedCountText.setText(String
				.valueOf(fragment.selectedItems.size()));
		fragment.selectedCountText
				.setVisibility(fragment.selectedItems.size() > 0 ? View.VISIBLE
						: View.GONE);
		// Returns the fragment's own list, so the popup sees the updated selection; the badge
		// hides when the count reaches zero.
		return fragment.selectedItems;
	}

	public CookeryCartRemover(CookeryFragment fragment) {
		this.fragment = fragment;
	}
}
