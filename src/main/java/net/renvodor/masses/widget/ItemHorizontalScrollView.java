/*
 * Shows a horizontal, scrollable row of text items built from named models and keeps one of them
 * highlighted. Each add call first makes sure the horizontal container and the shared item layout
 * params exist, then appends a StateTextView whose view id is the model's id. A tap goes through
 * onClick, which finds the tapped child by id, sets every child to state 0 or 1, and reports the
 * position to an optional AdapterView item listener. The constructor reads colours, padding,
 * margin and text size from XML attributes once, and each item copies them when it is added.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;
import app.data.NamedModel;

public class ItemHorizontalScrollView extends BirdHScrollView implements
		View.OnClickListener {
	/**
	 * Colours for unselected and selected items. The constructor replaces these defaults with the
	 * XML attribute values.
	 */
	public int normalBackground = Color.TRANSPARENT;
	public int selectedBackground = 0xFF11AA33;
	public int normalTextColor = Color.BLACK;
	public int selectedTextColor = Color.WHITE;
	/**
	 * Padding, margin and text size are in pixels once the constructor has run. They are read only
	 * when an item or the container is created, so later changes do not reach existing items.
	 */
	public float padding = 20f;
	public float margin = 0f;
	public int textSize = 15;

	public LinearLayout container;
	/**
	 * A single params object that every item shares. It is built along with the container.
	 */
	public LinearLayout.LayoutParams itemParams;

	public AdapterView.OnItemClickListener onItemClickListener;
	public DisplayMetrics metrics;

	public ItemHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		TypedArray a = context.obtainStyledAttributes(attrs,
				AttrStyleable.ItemHorizontalScrollView, 0, 0);

		metrics = this.getResources().getDisplayMetrics();

		normalBackground = a.getColor(R.styleable.ItemHorizontalScrollView_itemNormalBackground, Color.TRANSPARENT);
		selectedBackground = a.getColor(R.styleable.ItemHorizontalScrollView_itemSelectedBackground, 0xFF11AA33);
		normalTextColor = a.getColor(R.styleable.ItemHorizontalScrollView_itemNormalTextColor, Color.BLACK);
		selectedTextColor = a.getColor(R.styleable.ItemHorizontalScrollView_itemSelectedTextColor, Color.WHITE);

		// Attribute dimensions come back in pixels, and the fallbacks scale dp by density. For
		// example, 10dp at density 2 gives 20px of padding.
		padding = a.getDimension(R.styleable.ItemHorizontalScrollView_itemPadding, 10f * metrics.density);
		margin = a.getDimension(R.styleable.ItemHorizontalScrollView_itemMargin, 0f);

		// Truncated to whole pixels, so 15dp at density 2.75 gives 41.25, stored as 41. The add
		// methods apply it with COMPLEX_UNIT_PX, so it is not scaled a second time.
		textSize = (int) a.getDimension(R.styleable.ItemHorizontalScrollView_itemTextSize, 15f * metrics.density);

		a.recycle();

		this.setFadingEdgeLength(0);
	}

	public void addItem(NamedModel item) {
		ensureContainer();

		StateTextView v = new StateTextView(getContext(), null);
		v.setWillNotDraw(false);
		v.setRadius(false);

		v.setGravity(Gravity.CENTER);
		v.setId(item.id);
		v.setText(item.name);
		v.setLayoutParams(itemParams);

		int px = (int) padding;
		v.setPadding(px, 0, px, 0);
		v.setOnClickListener(this);
		v.normalBgColor = normalBackground;
		v.selectedBgColor = selectedBackground;
		v.normalTextColor = normalTextColor;
		v.selectedTextColor = selectedTextColor;
		v.setState(0);
		v.invalidate();
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		v.setState(0);
		container.addView(v);
	}

	public void addItemWithBackground(NamedModel item, int resid,
			ColorStateList colorList) {
		ensureContainer();

		StateTextView v = new StateTextView(getContext(), null);
		v.setWillNotDraw(false);
		// Locked, so setState leaves the resource background and the colour list in place and only
		// records the state.
		v.locked = true;
		v.setBackgroundResource(resid);
		v.setTextColor(colorList);
		v.invalidate();

		v.setGravity(Gravity.CENTER);
		v.setId(item.id);
		v.setText(item.name);
		v.setLayoutParams(itemParams);

		int px = (int) padding;
		v.setPadding(px, 0, px, 0);
		v.setOnClickListener(this);
		
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		v.setState(0);
		container.addView(v);
	}

	public void ensureContainer() {
		// Runs once. Later calls reuse the container and itemParams, so margin is applied as it
		// stood at the first add.
		if (container == null) {
			container = new LinearLayout(getContext());
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, 0);
			container.setBackgroundColor(Color.TRANSPARENT);
			container.setLayoutParams(params);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.LEFT | Gravity.TOP);

			addView(container);

			itemParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			if (margin > 0) {
				itemParams.setMargins((int) margin, 0, (int) margin, 0);
			}
		}
	}

	public void scrollToItem(int index) {
		int x = 0;
		// The offset is the sum of the widths of the items before index. For example, widths 80
		// and 120 scroll index 2 to x=200. Widths are zero until layout has run.
		for (int i = 0; i < index; i++) {
			StateTextView child = (StateTextView) container.getChildAt(i);
			x += child.getWidth();
		}

		smoothScrollTo(x, 0);
	}

	@Override
	public void onClick(View view) {
		// Stays -1 when no child has the tapped view's id. In that case every item is cleared and
		// the listener receives position -1.
		int pos = -1;
		for (int i = 0; i < container.getChildCount(); i++) {
			StateTextView item = (StateTextView) container.getChildAt(i);
			// Matching is by id, so all items that share an id are highlighted and pos ends on the
			// last of them.
			if (item.getId() == view.getId()) {
				pos = i;
			}

			item.setState(pos == i ? 1 : 0);
		}

		if (onItemClickListener != null) {
			// The parent is passed as null, and the row id is the view id, which is the model id.
			onItemClickListener.onItemClick(null, view, pos, view.getId());
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Sets both the custom colour state and the framework selected flag. An index outside the
	 * children clears every item.
	 */
	public void setSelected(int index) {
		for (int i = 0; i < container.getChildCount(); i++) {
			StateTextView item = (StateTextView) container.getChildAt(i);
			item.setState(index == i ? 1 : 0);
			item.setSelected(index == i);
			item.invalidate();
		}
	}

}
