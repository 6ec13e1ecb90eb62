/*
 * Draws a text chat bubble: a rounded body, a triangular arrow on the right for side 2 or on the
 * left for any other side, and the text wrapped by its own StaticLayout inside textBounds.
 * onSizeChanged derives the body and text rectangles from the size and padding. onDraw then fills
 * the body, draws the text, and draws the arrow last. setChatText sets the text and requests a
 * redraw, and that redraw rebuilds the layout.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.AttrStyleable;

import net.renvodor.masses.R;

public class ChatTextView extends AppCompatTextView
{
	public Path fillPath;
	public Paint fillPaint;
	public Path arrowPath;
	public Paint arrowPaint;	
	
	public int width;
	public RectF bounds;
	public RectF contentBounds;
	
	public int side;
	public int radius = 3;
		
	public float density = 1.0f;
	public float arrowSize = 0.0f;
	public float arrowOffset = 20.0f;
	/**
	 * Horizontal text inset in pixels: 12 dp for side 1, 11 dp otherwise, set in the constructor.
	 */
	public int textPadding = 10;
	
	public RectF textBounds;
	/**
	 * Cached wrap of the current text, rebuilt in onDraw when the text or the textBounds width
	 * changes.
	 */
	public StaticLayout textLayout;
	
	/*Colors*/
	public int color;

	public ChatTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
		
		this.setWillNotDraw(false);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, AttrStyleable.ChatTextView, 0, 0);
        this.color = ta.getColor(R.styleable.ChatTextView_chatTextColor, 0);
        this.side = ta.getInt(R.styleable.ChatTextView_chatTextSide, 1);
        // The radius defaults to 64 dp when the attribute is absent; ChatScrollView overwrites it
        // after construction.
        this.radius = (int) ta.getDimension(R.styleable.ChatTextView_chatTextRadius, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0f, this.getResources().getDisplayMetrics()));
        ta.recycle();
        
        this.density = this.getResources().getDisplayMetrics().density;
        this.arrowSize = 7.0f * this.density;
        this.arrowOffset = 13.0f * this.density;
        // Uses side as it is read here, so changing side later leaves this value unchanged. At
        // density 2 it is 24 px for side 1 and 22 px otherwise.
        this.textPadding = (int) ((this.side == 1 ? 12 : 11) * this.density);
        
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
	
	@Override
	public void onDraw(Canvas canvas)
    {
        final int state = canvas.saveLayer(this.bounds, null, Canvas.ALL_SAVE_FLAG);
		
		super.onDraw(canvas);
		
		canvas.drawPath(this.fillPath, this.fillPaint);
		
		CharSequence chars = this.getText();
		if(chars != null)
		{
			// Built on the first draw, with text at density times 16 and wrapped to the width of
			// textBounds. It is reused until the text or that width changes.
			if(this.textLayout == null || this.textLayout.getText() != chars || this.textLayout.getWidth() != (int) this.textBounds.width())
			{
				TextPaint tp = new TextPaint();
				tp.setColor(this.getCurrentTextColor());
				tp.setTextSize(density * 16.0f);
				tp.setStyle(Paint.Style.FILL);
				this.textLayout = new StaticLayout(chars, tp, (int) this.textBounds.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
			}		
			// The layout draws from (0,0), so the canvas is shifted to the corner of textBounds
			// and shifted back afterwards.
			canvas.translate(this.textBounds.left, this.textBounds.top);
			this.textLayout.draw(canvas);
			canvas.translate(-this.textBounds.left, -this.textBounds.top);                	
			canvas.restore();
		}
		
		// Reset on every draw so the arrow is not appended to the previous frame's path.
		this.arrowPath.reset();
		// Right arrow at density 2 with width 200: the base runs at x 186 from y 26 to y 54, and
		// the tip is at (200, 40).
		if(this.side == 2)
		{
			this.arrowPath.moveTo(this.contentBounds.right, this.arrowOffset);
	        this.arrowPath.lineTo(this.contentBounds.right, this.arrowOffset + this.arrowSize * 2.0f);
	        this.arrowPath.lineTo(this.width, this.arrowOffset + this.arrowSize);
	        this.arrowPath.lineTo(this.contentBounds.right, this.arrowOffset);
	        this.arrowPath.close(); 
		}
		else
		{
	        this.arrowPath.moveTo(this.arrowSize, this.arrowOffset);
	        this.arrowPath.lineTo(0, this.arrowOffset + this.arrowSize);
	        this.arrowPath.lineTo(this.arrowSize, this.arrowOffset + this.arrowSize * 2.0f);
	        this.arrowPath.lineTo(this.arrowSize, this.arrowOffset);
	        this.arrowPath.close();  
		}               
		
		canvas.drawPath(this.arrowPath, this.arrowPaint);

        canvas.restoreToCount(state);
    }
	
	@Override
	public void onSizeChanged (int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		this.width = width;
		this.bounds = new RectF(0.0f, 0.0f, width, height);
		// Text rectangle: textPadding in from the left and right, view padding from the top and
		// bottom. At width 200, height 80, density 2, side 1 and 20 px vertical padding, it is
		// (24,20)-(176,60).
		this.textBounds = new RectF(this.textPadding, this.getPaddingTop(), this.getWidth() - this.textPadding, this.getHeight() - this.getPaddingBottom());
		this.fillPath.reset();
		// Only side 2 puts the arrow strip on the right; every other value leaves it on the left.
		this.contentBounds = new RectF(this.side == 1 ? this.arrowSize : 0.0f, 0.0f, width - (this.side == 2 ? this.arrowSize : 0.0f), height);
		this.fillPath.addRoundRect(this.contentBounds, this.radius, this.radius, Path.Direction.CW);
	}
	
	/**
	 * invalidate makes onDraw run again, where the new text reference no longer matches the cached
	 * layout and triggers a rebuild.
	 */
	public void setChatText(String text)
	{
		this.setText(text);
		this.invalidate();
	}
}
