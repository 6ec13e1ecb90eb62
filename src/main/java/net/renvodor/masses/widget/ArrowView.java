/*
 * Draws an open chevron as a stroked three-point path that spans the whole view and points the way
 * arrowDirection selects. The constructor reads color, stroke width and direction from attributes
 * and builds the single Paint and Path. onSizeChanged stores the size, and onDraw rebuilds the
 * path from it on each pass.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

/**
 * 绘制箭头
 *
 */
public class ArrowView extends View{

	public int viewWidth;
	public int viewHeight;
	public Paint paint;
	public Path path;
	public int arrowColor;
	public float strokeWidth;
	public int arrowDirection;//1,2:<  3,4:V  5,6:>  7,8:^  其他:不绘制
	
	public ArrowView(Context context,AttributeSet attribute) {
		super(context, attribute,0);
		
		TypedArray a = context.obtainStyledAttributes(attribute, AttrStyleable.ArrowView, 0, 0);
		this.arrowColor = a.getColor(R.styleable.ArrowView_arrowColor, 0);
		// The default stroke is 2 dp rounded to whole pixels: density 3 gives (int)(6.5) = 6.
		this.strokeWidth=a.getDimension(R.styleable.ArrowView_arrowStrokeWidth,(int) (context.getResources().getDisplayMetrics().density * 2.0f + 0.5f));
		// The default direction 1 points left. Any code outside 1 to 8 leaves the path empty, so
		// nothing is drawn. The default color 0 draws transparent strokes.
		this.arrowDirection=a.getInt(R.styleable.ArrowView_arrowDirection,1);
		a.recycle();
		
        if(null==paint){
	        paint = new Paint();
	        paint.setColor(this.arrowColor);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setAntiAlias(true);
	        paint.setStrokeWidth(this.strokeWidth);
	        paint.setStrokeJoin(Paint.Join.ROUND);
	        path = new Path();
        }
	}
	
	public final int measureSize(int measureSpec) {
    	int size=100;
    	int mode = MeasureSpec.getMode(measureSpec);
    	size = MeasureSpec.getSize(measureSpec);
	    switch (mode) {
	    	case MeasureSpec.EXACTLY: break;
	    	case MeasureSpec.AT_MOST: size = Math.min(100, size);break;
	    	case MeasureSpec.UNSPECIFIED:default:size = 100;break;
	    }
	    return size;
    }
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The path object is reused, so it must be cleared or earlier strokes would accumulate.
		path.reset();
		canvas.translate(0, 0);
		switch (this.arrowDirection) {
		case 3:
		case 4:
			// Downward: for 100 by 60 the points are (0,0), (50,60), (100,0), with the tip at
			// bottom center.
			path.moveTo(0, 0);path.lineTo(viewWidth/2, viewHeight);path.lineTo(viewWidth, 0);
			break;
			
		case 7:
		case 8:
			path.moveTo(0, viewHeight);path.lineTo(viewWidth/2, 0);path.lineTo(viewWidth, viewHeight);
			break;
			
		case 1:
		case 2:
			// Leftward: the tip sits at the middle of the left edge and the arms reach to the
			// right-hand corners.
			path.moveTo(viewWidth,0);path.lineTo(0, viewHeight/2);path.lineTo(viewWidth, viewHeight);
			break;
			
		case 5:
		case 6:
			path.moveTo(0,0);path.lineTo(viewWidth, viewHeight/2);path.lineTo(0, viewHeight);
			break;

		default:
			break;
		}
		
		canvas.drawPath(path, paint);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = measureSize(widthMeasureSpec);
	    int height = measureSize(heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewWidth=w;
		this.viewHeight=h;
	}
}
