/*
 * List view that, each time scrolling comes to rest, estimates its vertical offset and whether the
 * end is near, then posts both to an optional Handler as message 1003. The estimate assumes every
 * row has the first visible row's height.
 */
package net.renvodor.masses.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.data.ScrollEvent;

public class BirdListView extends ListView implements AbsListView.OnScrollListener{
	public Handler handler;
	public int viewId=0;
	
	public BirdListView(Context context, AttributeSet attrs) {
		super(context,attrs, 0);
		
		this.setOnScrollListener(this);
		this.setFadingEdgeLength(0);
	}
	
	
	
	private ScrollEvent getScrollInfo(){
		
		
		boolean overflow=false;
		
		// An empty list reports offset 0 and no overflow.
		View child=this.getChildAt(0);
		if(null==child){
			
			
			return new ScrollEvent(0,0, 0,0,this.viewId,overflow);
		}
		
		int firstVisiblePos=this.getFirstVisiblePosition();
		
		int firstVisibleHeight=child.getHeight();
		// Rows of 100 px, first visible position 5 and a top of -30 give y = 530.
		int y=firstVisibleHeight*firstVisiblePos;
		int top=child.getTop();
		
		y=y-top;
		
		int totalNum=0;
		
		ListAdapter adapter = this.getAdapter();   
		if(adapter != null) {   
		        totalNum= adapter.getCount();   
		}
		
		if(totalNum>0){
			// With 20 rows of 100 px and an 800 px view, y 530 gives 530+800+200 = 1530, below
			// 2000, so there is no overflow. y 1000 gives 2000 and sets it.
			int totalHeight=firstVisibleHeight*totalNum;//按首行高度估算总高度
			int lastPos=y+this.getHeight();
			
			lastPos=lastPos+(firstVisibleHeight*2);//预留两行高度缓冲
			if(lastPos>=totalHeight){
				overflow=true;
			}
		}
		
		return new ScrollEvent(0,y, 0,0,this.viewId,overflow);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only state 0, idle, reports. onScroll stays empty, so positions during a fling are not
		// sent.
		if (scrollState < 1) {
			ScrollEvent event=this.getScrollInfo();
			
			if(null!=handler){
				Message msg=Message.obtain();
				msg.obj=event;
				msg.what = 1003;
				handler.sendMessage(msg);
			}
		}
	}
}
