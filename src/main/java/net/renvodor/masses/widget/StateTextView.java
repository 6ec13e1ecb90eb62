/*
 * A text view that switches between normal and selected background and text colours as its state
 * moves between 0 and positive values. setState applies the colours unless the view is locked, in
 * which case it only records the state. When rounded is set, the flat background is cleared and
 * onDraw paints a pill shape in the state colour, with the text laid out again on top, inside a
 * layer sized by onSizeChanged.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

public class StateTextView extends AppCompatTextView {
	public int normalBgColor = Color.TRANSPARENT;
	public int selectedBgColor = 0xFF11AA33;
	public int normalTextColor = Color.BLACK;
	public int selectedTextColor = Color.WHITE;
	/**
	 * When true, setState leaves the colours alone, so a background and text colours set elsewhere
	 * stay in place.
	 */
	public boolean locked = false;
	public boolean rounded = false;
	public RectF roundRect = null;
	public RectF bounds;
	public Path roundPath = null;
	public Paint paint;
	public StaticLayout textLayout;
	public RectF textBounds;

	/**
	 * Zero or below means normal, and anything above zero means selected.
	 */
	public int state = 0;

	public StateTextView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.setWillNotDraw(false);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				AttrStyleable.StateTextView, 0, 0);
		
		normalBgColor = a.getColor(R.styleable.StateTextView_stateNormalBgColor,
				Color.TRANSPARENT);
		selectedBgColor = a.getColor(R.styleable.StateTextView_stateSelectedBgColor,
				0xFF11AA33);
		normalTextColor = a.getColor(R.styleable.StateTextView_stateNormalTextColor,
				Color.BLACK);
		selectedTextColor = a.getColor(R.styleable.StateTextView_stateSelectedTextColor,
				Color.WHITE);
		rounded = a.getBoolean(R.styleable.StateTextView_stateRounded,
				false);

		a.recycle();

		// Applies the colours just read, so the view starts in its normal look.
		this.setState(0);
		
		this.setWillNotDraw(false);
	}

	/**
	 * Only stores the flag. The new look appears on the next setState or draw.
	 */
	public void setRadius(boolean rounded) {
		this.rounded = rounded;
	}

	public void setState(int state) {
		if (!locked) {
			if (!rounded) {
			// For example, state 1 gives selectedBgColor, while state 0 or -1 gives normalBgColor.
			this.setBackgroundColor(state <= 0 ? normalBgColor
					: selectedBgColor);
			}
			else {
				// A rounded view gets a transparent flat background, and onDraw supplies the fill.
				this.setBackgroundColor(0x00FFFFFF);
				this.setTextColor(0x00FFFFFF);
			}
			this.setTextColor(state <= 0 ? normalTextColor : selectedTextColor);
		}

		// Stored even when locked, and read by onDraw to pick the rounded fill.
		this.state = state;
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		int saveCount = 0;
		// The layer covers bounds from onSizeChanged, so the view must be sized first.
		if (rounded) {
			saveCount = canvas.saveLayer(bounds, null,
					Canvas.ALL_SAVE_FLAG);
		}
		
		super.onDraw(canvas);
		
		// A view that is not rounded stops after the framework draw.
		if(!rounded) {
			return;
		}

		// The shape and text bounds are made from the size at the first rounded draw, and made
		// again when the size changes.
		if (roundRect == null || roundRect.width() != this.getWidth() || roundRect.height() != this.getHeight()) {
			int h = this.getHeight();
			int w = this.getWidth();
			roundRect = new RectF(0, 0, w, h);
			roundPath = new Path();
			// The radius equals the full height, which is more than half of it, so the ends come
			// out fully round, as on a 40px-tall pill.
			roundPath.addRoundRect(roundRect, h, h, Path.Direction.CW);
			
			paint = new Paint();
			
			 int l = this.getPaddingLeft();
			 int t = this.getPaddingTop();
			 int r = this.getWidth() - this.getPaddingRight();
			 int b = this.getHeight() - this.getPaddingBottom();
			 
			 textBounds = new RectF(l, t, r, b);
		}
		
		paint.setColor(state <= 0 ? normalBgColor :  selectedBgColor);
		canvas.drawPath(roundPath, paint);
		
		CharSequence text = getText();
		if (text != null) {
				// A new layout is built on every draw and centred in the padded area. Its colour
				// is the current text colour from the last setState.
				TextPaint paint = new TextPaint();
				paint.setColor(this.getCurrentTextColor());
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(this.getTextSize());
				
				textLayout = new StaticLayout(text, paint,
						(int) textBounds.width(), Layout.Alignment.ALIGN_CENTER, 1f,
						0f, true);

			canvas.translate(textBounds.left, textBounds.top);
			textLayout.draw(canvas);
			canvas.restore();
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		 
		 bounds = new RectF(0, 0,  w, h);
	}
}
