/*
 * Arranges its children in rows, left to right, and starts a new row when the next child would not
 * fit. onMeasure fills lines and sizes the layout to the widest row and the sum of row heights.
 * onLayout then places each child from lines, so it depends on a measure pass having run first.
 * Setting an item listener makes every child, including ones added later, report its clicks to
 * that listener.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow layout: children are placed left to right and wrap onto a new line when the width runs
 * out. lines holds the children of each line after the last measure. A click on a child reports
 * the child's id as both position and id.
 */
public class WarpLinearLayout extends ViewGroup implements View.OnClickListener
{
	/**
	 * Replaced on every measure. onLayout reads whatever the last measure left here.
	 */
	public List<Line> lines = new ArrayList<>();
	public AdapterView.OnItemClickListener itemClickListener;
	/**
	 * A pixel gap used both between neighbours in a row and between rows.
	 */
	public int spacing;

	public static class Line
	{
		public List<View> views = new ArrayList<>();
		public int height = 0;
	}

	public WarpLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// 8dp between items and between lines.
		spacing = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Applies to the children already added and to every child added later.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		// Stored before the loop so onViewAdded also wires children added from now on. Children
		// added while no listener was set are only wired here.
		itemClickListener = listener;
		for (int i = 0; i < getChildCount(); i++)
		{
			getChildAt(i).setOnClickListener(this);
		}
	}

	@Override
	public void onViewAdded(View child)
	{
		super.onViewAdded(child);
		if (itemClickListener != null)
		{
			child.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (itemClickListener != null)
		{
			// No AdapterView is passed. A child without an id reports View.NO_ID (-1) for both
			// position and id.
			itemClickListener.onItemClick(null, view, view.getId(), view.getId());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Space for children only; the padding is not counted.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// A fresh list, so rows from an earlier measure with other children or width never carry
		// over.
		lines = new ArrayList<>();
		Line line = null;
		int lineWidth = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// A line always takes its first child, even one wider than the layout.
			if (line == null || (widthMode != MeasureSpec.UNSPECIFIED && lineWidth + spacing + w > maxWidth))
			{
				line = new Line();
				lines.add(line);
				lineWidth = w;
			}
			else
			{
				lineWidth += spacing + w;
			}
			line.views.add(child);
			line.height = Math.max(line.height, child.getMeasuredHeight());
			// widest is the widest row, measured from its first child's left edge to its last
			// child's right edge.
			widest = Math.max(widest, lineWidth);
		}
		int height = getPaddingTop() + getPaddingBottom();
		for (int n = 0; n < lines.size(); n++)
		{
			// The gap is added only between rows, never above the first one.
			height += lines.get(n).height + (n > 0 ? spacing : 0);
		}
		int width = widest + getPaddingLeft() + getPaddingRight();
		// resolveSize keeps the wanted size unless the parent's spec is EXACTLY or a smaller
		// AT_MOST.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int top = getPaddingTop();
		for (Line line : lines)
		{
			int left = getPaddingLeft();
			for (View child : line.views)
			{
				// Each child is placed at the top of its row, so a short child is not centered
				// against a tall one.
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				left += child.getMeasuredWidth() + spacing;
			}
			// The row's tallest child sets the row height, so the next row starts below it.
			top += line.height + spacing;
		}
	}
}
