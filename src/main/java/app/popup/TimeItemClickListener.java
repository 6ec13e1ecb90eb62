/*
 * Handles taps on ExpressPopup's time grid: with a listener and a selected date, it hands the date
 * and slot to the listener's owner and starts a recount; otherwise it shows a tip. The popup is
 * closed after every tap.
 */
package app.popup;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.data.DayLabel;
import app.data.DeliveryTimeSlot;
import app.ui.ShopcartExpressListener;
import app.ui.ShopcartRefreshCallback;
import app.util.DebugLog;

import net.renvodor.masses.R;

public class TimeItemClickListener implements AdapterView.OnItemClickListener
{
	public final ExpressPopup owner;

	public TimeItemClickListener(ExpressPopup owner)
	{
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		DebugLog.logValue("time click=", position, "ExpressPopWindow");
		// With no listener the tap only closes the popup.
		if(null != owner.listener)
		{
			// position indexes the filtered timeSlots list, the same list the time adapter shows.
			DeliveryTimeSlot slot = owner.timeSlots.get(position);
			int datePosition = owner.dateAdapter.selectedPosition;
			DayLabel date = null;
			// selectedPosition is -1 between show and the delayed selectDate, so a tap then gets
			// the choose-a-date tip.
			if(datePosition >= 0)
			{
				date = owner.dateItems.get(datePosition);
			}
			
			if(datePosition < 0 || null == date)
			{
				Resources res = owner.context.getResources();
				String s = res.getString(R.string.express_select_date_tips);
				Toast.makeText(owner.context, s, Toast.LENGTH_SHORT).show();
			}
			else if(null != slot)
			{
				// The listener must be a ShopcartExpressListener. Its owner's delivery popup is closed, the
				// chosen date and slot are stored, and orders are recounted.
				ShopcartExpressListener wrapper = (ShopcartExpressListener)owner.listener;
				wrapper.owner.deliveryTimePopup.close();
				wrapper.owner.selectedDate = date;
				wrapper.owner.selectedTime = slot;
				wrapper.owner.countRegionOrders(0, new ShopcartRefreshCallback(wrapper));
			}
			else
			{
				Resources res = owner.context.getResources();
				String s = res.getString(R.string.express_select_time_tips);
				Toast.makeText(owner.context, s, Toast.LENGTH_SHORT).show();
			}

			
		}
		
		// This close runs on every path, so a tap that only shows a tip also closes the popup.
		owner.close();

	}
	
}
