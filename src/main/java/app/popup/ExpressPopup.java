/*
 * Full-screen popup for choosing a delivery date and a time slot from two grids. show fills the
 * date grid, finds the index of dateAtFirst (0 if absent) and, after delayMs, posts message 101 so
 * the handler runs selectDate. selectDate marks that date and rebuilds timeSlots from
 * timeSlotArray, keeping for today only slots at least minutesAhead minutes from now. It then
 * starts a DelayedSelectTask, whose message 102 makes selectTime highlight a slot 500 ms later.
 * Slot taps go to TimeItemClickListener; the constructor calls show itself with a 1000 ms delay,
 * so building the popup displays it.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.adapter.holder.ExpressHolder;
import app.adapter.holder.ExpressListHolder;
import app.data.DayLabel;
import app.data.DeliveryTimeSlot;
import app.ui.adapter.TextItemAdapter;
import app.ui.adapter.TitleItemAdapter;
import app.util.DebugLog;

import java.lang.reflect.Field;
import java.util.LinkedList;

import net.renvodor.masses.R;

/****************************************************************************************************************************
 * 宝贝配送弹出式日期时间选择窗口
 * **************************************************************************************************************************/
public class ExpressPopup extends PopupWindow {

	public GridView dateGrid;
	public GridView timeGrid;
	public TextView dateLabel;

	public Context context;

	/**
	 * Lead time in minutes added to the current time of day when filtering today's slots.
	 */
	public int minutesAhead = 30;
	
	public LinkedList<DayLabel> dateItems;
	/**
	 * Filtered slots for the selected date; the same list object is given to timeAdapter and
	 * indexed by TimeItemClickListener by tap position.
	 */
	public LinkedList<DeliveryTimeSlot> timeSlots;
	public DeliveryTimeSlot[] timeSlotArray;

	public TextItemAdapter dateAdapter;
	public TitleItemAdapter timeAdapter;
	
	public View anchorView;
	public ExpressPopup.PopupListener listener;
	
	public DeliveryTimeSlot selectedSlot = null;
	public DayLabel selectedDate = null;
	
	/**
	 * Seconds since the epoch at the latest show call.
	 */
	public int lastShownTime = 0;
	
	/**
	 * Set true by show and false by close.
	 */
	public boolean shown = true;
	
	
	/**
	 * Receives the indices posted by the delay threads so that selectDate and selectTime touch the
	 * views on the thread that created this handler.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 101:
				selectDate((Integer)msg.obj);
				break;
			case 102:
				selectTime((Integer)msg.obj);
				break;

			default:
				break;
			}

		}

	};
	
	public void selectDate(int iSelect)
	{
		int i = 0;
		DayLabel date;
		View item;
		ExpressHolder holder;
		
		int slotMinutes = 0;

		item = dateGrid.getChildAt(0);
		int isToday = 0;
		int beginTime = 0, beginHours, beginMinutes;
		
		// Walks the grid's attached children by index until getChildAt returns null, giving state
		// 1 to child iSelect and 0 to the rest.
		while (null != item) {
			holder = (ExpressHolder) item.getTag();
			if (null != holder) {
				holder.nameView.setState(i == iSelect ? 1
						: 0);
			}
			
			item = dateGrid.getChildAt(++i);
		}

		dateAdapter.selectedPosition = iSelect;
		date = dateItems.get(iSelect);
		
		// A null date returns before the time list is touched, leaving the previous slots in
		// place.
		if(null == date){
			return ;
		}
		
		if(date.dayOffset == 0){
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			
			isToday = 1;
			beginHours = time.hour;
			beginMinutes = time.minute;
			
			// For example, at 14:50 with minutesAhead 30, beginTime is 890 + 30 = 920, so a 15:00
			// slot (900) is skipped and a 15:30 slot (930) kept.
			beginTime = beginHours * 60 + beginMinutes + minutesAhead; 

		}
		
		int findSelected = -1;
		int selectedMinutes = 0;
		if(null != selectedSlot)
		{
			// The earlier choice is matched by minute of the day, not by object, so an equal slot
			// from a new array still matches.
			selectedMinutes = selectedSlot.hour * 60 + selectedSlot.minute;
		}

		if (null != timeSlots) {
			// The list is cleared and refilled in place, so the adapter that already holds it sees
			// the new slots.
			timeSlots.clear();
		} else {
			timeSlots = new LinkedList<DeliveryTimeSlot>();
		}

		for (int j = 0; j < timeSlotArray.length; j++) {

			slotMinutes = timeSlotArray[j].hour * 60 + timeSlotArray[j].minute;

			// beginTime is positive only on today's date; on other dates every slot is kept.
			if(beginTime > 0)
			{
				if(slotMinutes < beginTime){
					continue;
				}
				else{
					timeSlots.add(timeSlotArray[j]);
					
					if(null != selectedSlot && selectedMinutes == slotMinutes)
					{
						findSelected = timeSlots.size() - 1;
					}
				}
			}
			else
			{
				timeSlots.add(timeSlotArray[j]);
				
				if(null != selectedSlot && selectedMinutes == slotMinutes)
				{
					findSelected = timeSlots.size() - 1;
				}
			}
			
			

		}

		if (null != timeAdapter) {
			timeAdapter.items = timeSlots;
			timeAdapter.notifyDataSetChanged();
		} else {
			timeAdapter = new TitleItemAdapter(
					context, timeSlots,
					R.layout.it_express_item);
			timeGrid.setAdapter(timeAdapter);
			timeGrid
					.setOnItemClickListener(new TimeItemClickListener(
							ExpressPopup.this));
		}
		
		timeAdapter.selectedPosition = -1;
		// On today, a remembered slot that was filtered out or lands at index 0 is forgotten.
		if(0 != isToday)
		{
			if(findSelected <= 0)
			{
				selectedSlot = null;
			}
		}
		// With no match the first slot is chosen; an empty list starts no highlight task.
		if(findSelected < 0 && timeSlots.size() > 0)
		{
			findSelected = 0;
		}
		if(findSelected >= 0)
		{
			// Until message 102 arrives, timeAdapter.selectedPosition stays -1.
			new DelayedSelectTask(this, findSelected).start();
		}

	}
	
	/**
	 * Same child walk as selectDate, on the time grid; selectedSlot is not changed here.
	 */
	void selectTime(int iSelect)
	{
		int i = 0;
		View item;
		ExpressListHolder holder;
		item = timeGrid.getChildAt(0);
		while (null != item) {
			holder = (ExpressListHolder) item.getTag();
			if (null != holder) {
				holder.nameView.setState(i == iSelect ? 1
						: 0);
			}
			item = timeGrid.getChildAt(++i);
		}
		if(timeAdapter.selectedPosition != iSelect)
		{
			timeAdapter.selectedPosition = iSelect;
		}
	}
	
	public void show( int minutesAhead,  DayLabel dateAtFirst,
			DeliveryTimeSlot slotAtFirst,
			  LinkedList<DayLabel> dates,
			  Context context, DeliveryTimeSlot[] timeSlotArray,
			  int delayMs) {

		// The popup shows at the bottom center of the window that holds anchorView, which is its
		// own content view.
		showAtLocation(anchorView,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		this.selectedSlot = slotAtFirst;
		this.selectedDate = dateAtFirst;
		this.minutesAhead = minutesAhead;
		this.shown = true;
		this.context = context;
		this.timeSlotArray = timeSlotArray;
		this.lastShownTime = (int)(System.currentTimeMillis() / 1000);
		
		this.dateItems = dates;
		
		// The adapter and its click listener are built on the first show only; later calls just
		// swap in the new date list.
		if (null != dateAdapter) {
			dateAdapter.items = dates;
			dateAdapter.notifyDataSetChanged();
		} else {
			dateAdapter = new TextItemAdapter(
					context, dates, R.layout.it_express_item);
			dateGrid.setAdapter(dateAdapter);
			dateGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					DebugLog.logValue("date click=", position, "ExpressPopWindow");
					// Tapping the date already selected does nothing.
					if(dateAdapter.selectedPosition != position)
					{
						selectDate(position);
					}

				}});
		}
		
		// No date counts as selected until the delayed message 101 runs selectDate.
		dateAdapter.selectedPosition = -1;
		
		int startIndex = 0;
		if (null != dateAtFirst) {
			DayLabel d;
			for (int i = 0; i < dates.size(); i++) {
				d = dates.get(i);
				// Dates are matched with isSameDay; when none matches or dateAtFirst is null,
				// index 0 is used.
				if (dateAtFirst.isSameDay(d)) {
					startIndex = i;
					break;
				}
			}
		}

		// The inner thread needs a final copy, because startIndex is reassigned above.
		final int startIndex2 = startIndex;

		// select the start date after a delay, on the handler's thread
		new Thread(){

			@SuppressWarnings("static-access")
			@Override
			public void run() {

				try {
					this.sleep(delayMs);
					Message m;
					m = Message.obtain();
					m.obj = startIndex2;
					m.what = 101;
					handler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}}
		.start();
		
		
		
	}

	/**
	 * Outside taps and slot taps use this, not a bare dismiss, so shown stays in step with
	 * visibility.
	 */
	public void close() {
		dismiss();
		this.shown = false;
	}
	
	public interface PopupListener{
		
	}

	@SuppressLint("InflateParams")
	public ExpressPopup(int minutesAhead, DayLabel dateAtFirst,
			DeliveryTimeSlot slotAtFirst,
			LinkedList<DayLabel> dates, Context context,
			DeliveryTimeSlot[] timeSlotArray, ExpressPopup.PopupListener listener) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.listener = listener;

		anchorView = inflater.inflate(R.layout.popw_express, null);
		dateGrid = (GridView) anchorView.findViewById(R.id.express_gv_dates);
		timeGrid = (GridView) anchorView.findViewById(R.id.express_gv_times);
		dateLabel = (TextView) anchorView.findViewById(R.id.express_tv_select_date);
		this.setContentView(anchorView);

		try {
			Field field=PopupWindow.class.getDeclaredField("mLayoutInScreen");  
			field.setAccessible(true);  
			field.set(this, true);  
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		/* 设置弹出窗口特征 */
		this.setClippingEnabled(false);  
		// 获取/设置焦点
		this.setFocusable(true);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAnimation);
		
		this.setBackgroundDrawable(new ColorDrawable(0x80000000));

		/* 设置触摸外面时消失 */
		anchorView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A released touch above the date label closes the popup.
				int top = dateLabel.getTop();

				/* 获得点击的坐标 */
				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					/* 判断是否在选择区域内，如果不在选择区域内，则关闭 */
					if (y < top) {
						close();
					}
				}

				return true;
			}
		});

		show(minutesAhead, dateAtFirst, slotAtFirst, dates, context, timeSlotArray, 1000);

	}
}
