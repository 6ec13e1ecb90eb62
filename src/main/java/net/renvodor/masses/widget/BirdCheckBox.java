/*
 * Checkbox whose own click never changes its checked state; the owner decides and sets it.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * CheckBox that does not toggle itself on a click. The click handlers flip it with
 * setChecked(!isChecked()).
 */
public class BirdCheckBox extends CheckBox
{
	public BirdCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Empty on purpose: the click path calls toggle, so the click does nothing to the state.
	 */
	@Override
	public void toggle()
	{
	}
}
