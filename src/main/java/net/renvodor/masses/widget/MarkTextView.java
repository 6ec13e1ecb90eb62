/*
 * Draws a text label on a solid colour block with a small triangular mark at the top corner of one
 * side, chosen by markPosition (1 left, 2 right). The constructor reserves padding for the mark.
 * onSizeChanged turns the size and padding into the body rectangle and the text area. onDraw fills
 * the body, draws the text through a cached StaticLayout and adds the triangle. Because onDraw
 * uses the rectangles from onSizeChanged, the view must have been sized first.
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

public class MarkTextView extends AppCompatTextView {

	/**
	 * Fill colour for both the body and the mark. Defaults to transparent.
	 */
	public int color = 0;
	/**
	 * 1 reserves the mark strip on the left, 2 on the right.
	 */
	public int markPosition;
	public int width;
	public float arrowSize = 0;

	public Paint bgPaint;
	public Path bgPath;
	public Paint markPaint;
	public Path markPath;
	public RectF indicatorBounds;
	public RectF fullBounds;
	public RectF textBounds;
	public StaticLayout textLayout;

	public MarkTextView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		this.setWillNotDraw(false);

		TypedArray a = context.obtainStyledAttributes(
				attrs,
				AttrStyleable.MarkTextView, 0, 0);

		color = a.getColor(R.styleable.MarkTextView_markColor, Color.TRANSPARENT);
		markPosition = a.getInt(R.styleable.MarkTextView_markPosition, 1);
		a.recycle();

		float density = this.getResources().getDisplayMetrics().density;
		// Example at density 2: padding is 8px and the arrow 10px. With markPosition 1 that gives
		// left padding 26, right 16, and top and bottom 8.
		arrowSize = 5 * density;
		int padding = (int) (density * 4);
		// horizontal padding is twice the vertical one, plus the arrow on its side
		int l = padding * 2;
		switch (markPosition) {
		case 1:
			l += arrowSize;
			break;
		case 2:
			break;
		}

		int r = padding * 2;
		switch (markPosition) {
		case 1:
			break;
		case 2:
			r += arrowSize;
			break;
		}
		this.setPadding(l, padding, r, padding);

		// The paints and paths are made once here and reused by every draw.
		if (bgPaint == null) {
			bgPaint = new Paint();
			bgPaint.setColor(color);

			bgPath = new Path();

			markPaint = new Paint();
			markPaint.setColor(color);
			markPaint.setStyle(Paint.Style.FILL);
			markPaint.setAntiAlias(true);

			markPath = new Path();
		}

		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// An offscreen layer over the whole view, restored to this count at the end. It needs
		// fullBounds from onSizeChanged.
		int saveCount = canvas.saveLayer(fullBounds, null,
				Canvas.ALL_SAVE_FLAG);

		super.onDraw(canvas);
		// The body fill is drawn after the framework's text, so the text is painted again on top
		// below.
		canvas.drawPath(bgPath, bgPaint);

		CharSequence text = getText();
		if (text != null) {
			// The layout is built from the text, colour and size at the first draw that has text,
			// wraps to the padded text width, and is built again when any of these changes.
			if (textLayout == null || textLayout.getText() != text
					|| textLayout.getPaint().getColor() != this.getCurrentTextColor()
					|| textLayout.getPaint().getTextSize() != this.getTextSize()
					|| textLayout.getWidth() != (int) textBounds.width()) {
				TextPaint paint = new TextPaint();
				paint.setColor(this.getCurrentTextColor());
				paint.setTextSize(this.getTextSize());
				paint.setStyle(Paint.Style.FILL);

				textLayout = new StaticLayout(text, paint,
						(int) textBounds.width(), Layout.Alignment.ALIGN_NORMAL, 1f,
						0f, false);
			}

			// Translates to the text area and back, so the mark path below works in view
			// coordinates.
			canvas.translate(textBounds.left, textBounds.top);
			textLayout.draw(canvas);
			canvas.translate(-textBounds.left, -textBounds.top);

			canvas.restore();
		}

		markPath.reset();
		switch (markPosition) {
		// Any value other than 2 takes this branch. It draws a right triangle in the left strip
		// along the top, running from the left edge to indicatorBounds.left and dropping by
		// arrowSize at the body edge. For values other than 1 no strip is reserved, so this
		// triangle has zero width.
		default:
			markPath.moveTo(0, indicatorBounds.top);
			markPath.lineTo(indicatorBounds.left, indicatorBounds.top);
			markPath.lineTo(indicatorBounds.left, indicatorBounds.top
					+ arrowSize);
			markPath.lineTo(0, indicatorBounds.top);
			break;
		case 2:
			// Mirror image in the right strip, running from the body's right edge to the view's
			// width.
			markPath.moveTo(indicatorBounds.right, indicatorBounds.top);
			markPath.lineTo(width, indicatorBounds.top);
			markPath.lineTo(indicatorBounds.right, indicatorBounds.top
					+ arrowSize);
			markPath.lineTo(indicatorBounds.right, indicatorBounds.top);
			break;
		}

		markPath.close();
		canvas.drawPath(markPath, markPaint);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		fullBounds = new RectF(0, 0, w, h);

		int l = this.getPaddingLeft();
		int t = this.getPaddingTop();
		int r = this.getWidth() - this.getPaddingRight();
		int b = this.getHeight() - this.getPaddingBottom();

		textBounds = new RectF(l, t, r, b);

		bgPath.reset();

		// The body rectangle leaves an arrowSize strip on the mark side. For example, width 100,
		// arrow 10 and markPosition 2 give a body from 0 to 90.
		float indicatorLeft = 0, indicatorRight;
		switch (markPosition) {
		case 1:
			indicatorLeft = arrowSize;
			break;
		case 2:
			break;
		}

		indicatorRight = w;
		switch (markPosition) {
		case 1:
			break;
		case 2:
			indicatorRight -= arrowSize;
			break;
		}

		indicatorBounds = new RectF(indicatorLeft, 0, indicatorRight, h);
		// Zero corner radii, so the body is a plain rectangle.
		bgPath.addRoundRect(indicatorBounds, 0f, 0f, Path.Direction.CW);
	}

}
