/*
 * Horizontal strip of goods items with a row container created on demand and click forwarding.
 * ensureContainer builds the row once and prepares layout params for the items and their inner
 * views. onClick maps a clicked view back to its index in the row by id and passes both to the
 * listener. Item spacing and child padding come from XML attributes and default to 10 dp and 2 dp.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

public class GoodsHorizontalScrollView extends BirdHScrollView implements View.OnClickListener
{
	public LinearLayout container;
	/**
	 * Per-item params: a square itemSize dp on each side, with a negative right margin of
	 * itemSpacing that pulls the next item left by that amount.
	 */
	public LinearLayout.LayoutParams containerParams;

	/**
	 * Square params for an item's inner view, itemSize dp minus childPadding on both sides; at
	 * density 2 with the defaults this is 160 - 8 = 152 px.
	 */
	public ViewGroup.LayoutParams childParams;

	public DisplayMetrics displayMetrics;

	public int itemSpacing = 20;
	public int childPadding = 20;

	public int itemSize = 80;

	public AdapterView.OnItemClickListener itemClickListener;

	public GoodsHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);

		//Obtain customized attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, AttrStyleable.GoodsHorizontalScrollView, 0, 0);
		this.displayMetrics = this.getResources().getDisplayMetrics();
		this.itemSpacing = (int) ta.getDimension(R.styleable.GoodsHorizontalScrollView_goodsItemSpacing, this.displayMetrics.density * 10.0f);
		this.childPadding = (int) ta.getDimension(R.styleable.GoodsHorizontalScrollView_goodsChildPadding, this.displayMetrics.density * 2.0f);
		ta.recycle();
		
		this.setFadingEdgeLength(0);
	}

	/**
	 * onClick reads container, so this method has to run before any click arrives; later calls
	 * change nothing.
	 */
	public void ensureContainer()
	{
		// InitView when first loaded
		if(this.container == null)
		{
			this.container = new LinearLayout(this.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			this.container.setLayoutParams(params);
			this.container.setOrientation(LinearLayout.HORIZONTAL);
			this.container.setGravity(Gravity.CENTER | Gravity.LEFT);
			this.addView(this.container);
			
			//Item layout config
			int itemEdge = (int) (this.itemSize * this.displayMetrics.density);
			this.containerParams = new LinearLayout.LayoutParams(itemEdge, itemEdge);
			this.containerParams.setMargins(0, 0, -this.itemSpacing, 0);
			this.childParams = new ViewGroup.LayoutParams(itemEdge - this.childPadding * 2,
					itemEdge - this.childPadding * 2);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Stays -1 when no child has the clicked id; when several children match, the last index
		// wins.
		int item = -1;
		for(int i = 0; i < this.container.getChildCount(); i++)
		{
			if(this.container.getChildAt(i).getId() == v.getId())
			{
				item = i;
			}
		}
		if(this.itemClickListener != null)
		{
			// Passes the row index as position and the view's id as id.
			this.itemClickListener.onItemClick(null, v, item, v.getId());
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener ocl)
	{
		this.itemClickListener = ocl;
	}
}
