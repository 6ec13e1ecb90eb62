/*
 * Vertical scroll view that posts every scroll change to an optional Handler as a ScrollEvent,
 * message 1001, tagged with viewId.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.data.ScrollEvent;

public class BirdScrollView extends ScrollView{
	public Handler handler;
	public int viewId=0;
	
	public BirdScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs, defStyle);
	}
	
	public BirdScrollView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(null!=handler){
			Message msg=Message.obtain();
			boolean overflow=false;
			// Overflow is set when the visible bottom comes within 60 px of the content end: t
			// 1400, height 800 and range 2250 give 2200, which is at least 2190.
			if(t+this.getHeight()>=this.computeVerticalScrollRange()-60){//下滑到底
				
				overflow=true;
			}
			msg.obj=new ScrollEvent(l,t,oldl,oldt,this.viewId,overflow);
			msg.what = 1001;
			handler.sendMessage(msg);
		}
	}
}
