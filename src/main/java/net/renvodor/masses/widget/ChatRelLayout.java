/*
 * Draws a chat bubble behind a RelativeLayout's children: a rounded rectangle in one color plus a
 * small triangular arrow on the left or right edge. Side codes 1 and 3 put the arrow on the left,
 * and 2 and 4 put it on the right; 3 and 4 also get larger padding in the constructor. The
 * constructor reads side, radius and color from XML attributes, and setBubbleStyle can replace
 * them with new paints and paths. onSizeChanged then builds the body path and rectangles from the
 * view size, and onDraw paints the fill and the arrow from the fields it set.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

public class ChatRelLayout extends RelativeLayout
{
	/**
	 * Rounded body shape, rebuilt in onSizeChanged and filled with fillPaint.
	 */
	public Path fillPath;
	public Paint fillPaint;
	public Path arrowPath;
	public Paint arrowPaint;	
	
	/**
	 * Last width in pixels; a right-side arrow puts its tip here.
	 */
	public int width;
	public RectF bounds;
	/**
	 * Body rectangle: the full view minus an arrowSize strip on the arrow side, which leaves room
	 * for the arrow.
	 */
	public RectF contentBounds;
	
	/**
	 * Arrow side code: 1 or 3 means left, 2 or 4 means right, as onSizeChanged and onDraw test it.
	 */
	public int side;
	public int radius = 0;
	
	public float density = 1.0f;
	/**
	 * Arrow depth and half-height in pixels, set to 7 dp in the constructor.
	 */
	public float arrowSize = 0.0f;
	/**
	 * Distance in pixels from the top edge to the arrow's upper corner, 13 dp after construction.
	 */
	public float arrowOffset = 20.0f;
	
	//Colors
	public int color;	

	public ChatRelLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		
		// A ViewGroup skips onDraw by default; clearing this flag lets the bubble paint itself.
		setWillNotDraw(false);
		
		// When an attribute is absent, its default applies: side 1, radius 0 dp, color 0.
		TypedArray ta = context.obtainStyledAttributes(attrs, AttrStyleable.ChatRelLayout, 0, 0);
        this.side = ta.getInt(R.styleable.ChatRelLayout_chatRelSide, 1);
        this.radius = (int) ta.getDimension(R.styleable.ChatRelLayout_chatRelRadius, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, this.getResources().getDisplayMetrics()));
        this.color = ta.getColor(R.styleable.ChatRelLayout_chatRelColor, 0);
        ta.recycle();
        
        this.density = this.getResources().getDisplayMetrics().density;
        this.arrowSize = 7.0f * this.density;
        this.arrowOffset = 13.0f * this.density;
        
        // Example at density 2: side 3 gives paddingArrow 20 and paddingLeft 14, so padding is 34
        // left and 20 on the other sides; side 2 gives 4, 4, 18, 4.
        int paddingArrow = (int) ((this.side == 3 || this.side == 4 ? 10.0f : 2.0f) * this.density);
        int paddingLeft = (int) (this.side == 1 || this.side == 3 ? this.arrowSize : 0.0f);
        int paddingRight = (int) (this.side == 2 || this.side == 4 ? this.arrowSize : 0.0f);
        this.setPadding(paddingLeft + paddingArrow, paddingArrow, paddingRight + paddingArrow, paddingArrow);
        
        if(this.fillPaint == null)
        {
        	//Component fill
        	this.fillPaint = new Paint();
            this.fillPaint.setColor(this.color);
            this.fillPath = new Path();
            
        	//Arrow fill
        	this.arrowPaint = new Paint();
        	this.arrowPaint.setColor(this.color);
        	this.arrowPaint.setStyle(Paint.Style.FILL);
        	this.arrowPaint.setAntiAlias(true);
        	this.arrowPath = new Path();
        }
        
        this.setWillNotDraw(false);
	}
	
	/**
	 * Replaces color, side and radius and builds fresh paints and paths in the new color. Padding
	 * is not recomputed, and the new fillPath stays empty until the next onSizeChanged.
	 */
	public void setBubbleStyle(int color, int side, int radius)
	{
		this.color = color;
		this.side = side;
		this.radius = radius;
		
		this.fillPaint = new Paint();
        this.fillPaint.setColor(this.color);
        this.fillPath = new Path();
        
    	//Arrow fill
    	this.arrowPaint = new Paint();
    	this.arrowPaint.setColor(this.color);
    	this.arrowPaint.setStyle(Paint.Style.FILL);
    	this.arrowPaint.setAntiAlias(true);
    	this.arrowPath = new Path();
	}
	
	@Override
	public void onDraw(Canvas canvas)
    {  
        // Draws into an offscreen layer the size of the view, which restoreToCount composites back
        // at the end.
        int state = canvas.saveLayer(this.bounds, null, Canvas.ALL_SAVE_FLAG);
		
		// Children are drawn after onDraw, so the fill and arrow painted here sit behind them.
		super.onDraw(canvas);
		
		canvas.drawPath(this.fillPath, this.fillPaint); 
		
		// Right arrow at density 2 with width 200: the base runs at x 186 from y 26 to y 54, and
		// the tip is at (200, 40).
		if(this.side == 2 || this.side == 4)
		{
			this.arrowPath.moveTo(this.contentBounds.right, this.arrowOffset);
	        this.arrowPath.lineTo(this.contentBounds.right, this.arrowOffset + this.arrowSize * 2.0f);
	        this.arrowPath.lineTo(this.width, this.arrowOffset + this.arrowSize);
	        this.arrowPath.lineTo(this.contentBounds.right, this.arrowOffset);
	        this.arrowPath.close(); 
		}
		else
		{
	        // Left arrow: the base is on x = arrowSize and the tip is at x = 0, halfway down the
	        // base.
	        this.arrowPath.moveTo(this.arrowSize, this.arrowOffset);
	        this.arrowPath.lineTo(0, this.arrowOffset + this.arrowSize);
	        this.arrowPath.lineTo(this.arrowSize, this.arrowOffset + this.arrowSize * 2.0f);
	        this.arrowPath.lineTo(this.arrowSize, this.arrowOffset);
	        this.arrowPath.close();  
		}               
		
		// Draw the arrow pointer
		canvas.drawPath(this.arrowPath, this.arrowPaint);

        canvas.restoreToCount(state);	    
    }
	
	@Override
	public void onSizeChanged (int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		// Stores the new size for onDraw and rebuilds the body path, because its corners depend on
		// width and height.
		this.width = width;
		this.bounds = new RectF(0.0f, 0.0f, width, height);
		this.fillPath.reset();
		// Example with width 200, height 80 and arrowSize 14: side 1 gives (14,0)-(200,80), and
		// side 2 gives (0,0)-(186,80).
		this.contentBounds = new RectF(this.side == 1 || this.side == 3 ? this.arrowSize : 0.0f, 0.0f, width - (this.side == 2 || this.side == 4 ? this.arrowSize : 0.0f), height);
		this.fillPath.addRoundRect(this.contentBounds, this.radius, this.radius, Path.Direction.CW);
	}
}
