/*
 * Horizontal scroll view that reports each scroll change to an optional Handler as a ScrollEvent
 * tagged with viewId, so a listener can tell several such views apart. With no handler set,
 * scrolling reports nothing.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import app.data.ScrollEvent;

public class BirdHScrollView extends HorizontalScrollView {
	public Handler handler;
	public int viewId=0;
	
	/**
	 * Only the two-argument constructor turns off fading edges and enables smooth scrolling; this
	 * one keeps the defaults.
	 */
	public BirdHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs, defStyle);
	}
	
	public BirdHScrollView(Context context, AttributeSet attrs) {
		super(context,attrs,0);
		
		setFadingEdgeLength(0);
		setSmoothScrollingEnabled(true);
	}
	
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every horizontal change is posted as what 1002 with viewId. Here overflow is always
		// false.
		if(null!=handler){
			Message msg=Message.obtain();
			msg.obj=new ScrollEvent(l,t,oldl,oldt,this.viewId,false);
			msg.what = 1002;
			handler.sendMessage(msg);
		}
	}
}
