/*
 * Fills a solid triangle across the view's box, pointing one of six ways set by the direction
 * attribute. onSizeChanged stores the size, and onDraw rebuilds the path from it on every draw.
 * setBkColor repaints the triangle in a new colour. If the layout does not fix a size, the view
 * measures 100px each way, or less when the parent caps it.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

/**
 * 三角形绘制
 */
public class TriangleView extends View {
	/**
	 * Fill colour, opaque black by default.
	 */
	public int color;
	/**
	 * 1 is down (the default), 2 up, 3 left, 4 right, 5 left top, and any other value right top.
	 */
	public int direction;

	public int width;
	public int height;
	public Paint paint;
	public Path path;

	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);

		TypedArray a = context.obtainStyledAttributes(attrs,
				AttrStyleable.TriangleView, 0, 0);

		color = a.getColor(R.styleable.TriangleView_triangleColor,
				Color.argb(0xFF, 0x00, 0x00, 0x00));
		direction = a.getInt(R.styleable.TriangleView_triangleDirection, 1);

		a.recycle();

		if (paint == null) {
			paint = new Paint();
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);

			paint.setAntiAlias(true);

			path = new Path();
		}

	}

	public final int measureSize(int measureSpec) {
		// Fallback size in pixels, used when the parent does not fix one.
		int result = 100;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// EXACTLY takes the parent's size. AT_MOST caps 100 by it, so 60 gives 60 and 300 gives
		// 100. UNSPECIFIED keeps 100.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		path.reset();
		switch (direction) {
		case 1: // down
			path.moveTo(0, 0);
			// For a 40x20 view the vertices are (0,0), (20,20) and (40,0), so the apex sits at the
			// bottom middle.
			path.lineTo(width / 2, height);
			path.lineTo(width, 0);
			path.lineTo(0, 0);
			break;
		case 2: // up
			path.moveTo(0, height);
			path.lineTo(width / 2, 0);
			path.lineTo(width, height);
			path.lineTo(0, height);
			break;
		case 3: // left
			path.moveTo(width, 0);
			path.lineTo(0, height / 2);
			path.lineTo(width, height);
			path.lineTo(width, 0);
			break;
		case 4: // right
			path.moveTo(0, 0);
			path.lineTo(width, height / 2);
			path.lineTo(0, height);
			path.lineTo(0, 0);
			break;
		// Case 5 and the default are right triangles cut along a diagonal. Case 5 keeps the
		// top-left half and the default keeps the top-right half.
		case 5: // left top
			path.moveTo(width, 0);
			path.lineTo(0, height);
			path.lineTo(0, 0);
			path.lineTo(width, 0);
			break;
		default: // right top
			path.moveTo(0, 0);
			path.lineTo(width, 0);
			path.lineTo(width, height);
			path.lineTo(0, 0);
			break;
		}
		path.close();

		canvas.drawPath(path, paint);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(measureSize(widthMeasureSpec),
				measureSize(heightMeasureSpec));
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		this.width = w;
		this.height = h;
	}

	public void setBkColor(int color) {
		// The paint is created in the constructor, so from then on this recolours and redraws.
		if (paint != null) {
			this.color = color;
			paint.setColor(color);

			this.invalidate();
		}
	}
}
