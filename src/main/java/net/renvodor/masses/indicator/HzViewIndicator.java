/*
 * Draws a horizontal scroll indicator: a rounded background bar that fills the view, and a rounded
 * progress bar whose length is the visible share of the scrollable range. onSizeChanged records
 * the size and builds the background rect. updateProgress sizes the bar from the two ranges, and
 * setScrollX slides it along; both rebuild progressRect and invalidate. updateProgress needs a
 * prior onSizeChanged, because until then viewWidth is 0 and the bar gets zero width.
 */
package net.renvodor.masses.indicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

/**
 * 翻页指示器
 *
 */
public class HzViewIndicator extends View{

	public int viewWidth;
	public int viewHeight;
	public int scrollRange=600;
	public int visibleRange=600;
	public Paint progressPaint;
	public Paint backgroundPaint;
	public int progressWidth = 100;
	public RectF progressRect;
	public RectF backgroundRect;
	public int backgroundColor =0xfff0f0f0;
	public int progressColor=0xff11aa33;
	
	public HzViewIndicator(Context context,AttributeSet attribute) {
		super(context, attribute,0);
		
		// Both colors fall back to the field defaults when the attribute is absent. The paints are
		// built from them once, so later writes to the color fields don't recolor anything.
		TypedArray a = context.obtainStyledAttributes(attribute, AttrStyleable.HzViewIndicator, 0, 0);
		this.backgroundColor = a.getColor(R.styleable.HzViewIndicator_indicatorBackgroundColor,backgroundColor);
		this.progressColor = a.getColor(R.styleable.HzViewIndicator_indicatorProgressColor, progressColor);
		a.recycle();
		
		backgroundPaint=new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		
		progressPaint=new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setAntiAlias(true);
	}
	
	/**
	 * Exact specs keep their size, AT_MOST caps it at 100 px (a 300 px limit gives 100), and
	 * UNSPECIFIED gives 100.
	 */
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
	
	public void updateProgress(int scrollRange,int visibleRange){
		if(scrollRange<1){
			return;
		}
		this.scrollRange=scrollRange;
		this.visibleRange=visibleRange;
		
		// The arithmetic is integer and truncates before the float assignment: width 300, visible
		// 600 and scroll 1800 give 300*600/1800 = 100.
		float rate=viewWidth*visibleRange/scrollRange;
		this.progressWidth=(int)rate;
		
		
		progressRect=new RectF(0,0,progressWidth,viewHeight);
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The corner radius equals the full view height for both bars.
		float rx=viewHeight;
		
		if(null!=backgroundRect){
			canvas.drawRoundRect(backgroundRect,rx, rx, backgroundPaint);
		}
		if(null!=progressRect){
			canvas.drawRoundRect(progressRect, rx, rx, progressPaint);
		}		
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
		
		this.backgroundRect=new RectF(0,0,w,h);
	}
	
	@Override
	public void setScrollX(int scrollX){
		
		// Nothing moves when the content fits in the visible range. super is never called, so only
		// the bar moves and this view's own content does not.
		if((this.scrollRange<=0)||(this.scrollRange<=this.visibleRange)){
			return;
		}
		
		// Maps the content offset onto the view width: width 300, scrollX 900 and range 1800 give
		// left 150 and right 250 for a 100 px bar; right is capped at the view's edge.
		int x=this.viewWidth*scrollX/this.scrollRange;
		float left=x;
		float right=left+this.progressWidth;
		if(right>this.viewWidth){
			right=this.viewWidth;
		}
		progressRect=new RectF(left,0,right,viewHeight);
		invalidate();
	}
}
