/*
 * Shows a bottom-anchored, screen-high popup that lists consignee addresses. The constructor
 * inflates the layout and configures the window. It then installs a touch handler that dismisses
 * on a release above the list, and finally calls show, which displays the window and fills the
 * list. show can be called again on the same instance: it reuses the adapter made on the first
 * call and only swaps its items. Tapping a row forwards that row's view to the click listener
 * passed in.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import app.data.ConsigneeAddress;
import app.ui.adapter.AddressAdapter;

import java.lang.reflect.Field;
import java.util.LinkedList;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdListView;

public class AddressPopWindow extends PopupWindow {
	public View contentView;
	/** 收货地址列表 */
	public BirdListView addressList;
	public AddressAdapter addressAdapter;
	public View.OnClickListener clickListener;

	@SuppressLint("InflateParams")
	public AddressPopWindow(Context context, View.OnClickListener listener, ConsigneeAddress[] datas, float density) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.clickListener = listener;
		contentView = inflater.inflate(R.layout.popw_address, null);
		addressList = contentView.findViewById(R.id.address_blv_address);

		setContentView(contentView);
		// Sets PopupWindow's private mLayoutInScreen flag by reflection, which together with
		// disabled clipping and a height of the full display lets the popup span the screen. If
		// the field is missing or inaccessible, the stack trace is printed and construction goes
		// on without it.
		try {
			Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
			mLayoutInScreen.setAccessible(true);
			mLayoutInScreen.set(this, true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		setClippingEnabled(false);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(context.getResources().getDisplayMetrics().heightPixels);
        setFocusable(true);
        setAnimationStyle(R.style.PopupAnimation);
        // Alpha 0x80 black, so the area around the list is dimmed by half.
        setBackgroundDrawable(new ColorDrawable(0x80000000));
		
        contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent me) {
				int top = addressList.getTop();
				int y = (int) me.getY();
				if (me.getAction() == MotionEvent.ACTION_UP) {
					// Only an ACTION_UP whose y lies above the list's top edge dismisses. The
					// listener returns true in every case, so all touches on the content view are
					// consumed.
					if (y < top) {
						AddressPopWindow.this.dismiss();
					}
				}
				return true;
			}
		});
        // Because show runs here, the window is visible as soon as it is constructed.
        show(context, datas, density);
    }
	
	public void show(final Context context, ConsigneeAddress[] datas, float density) {
		showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
		Log.e("AddressPopWindow", "datas=" + datas.length);
		
        // The array is copied into a new LinkedList on each call; an empty array gives an empty
        // list and a zero-height list below.
        LinkedList<ConsigneeAddress> items = new LinkedList<>();
		for (int i = 0; i < datas.length; i++) {
			items.add(datas[i]);
		}
		
		// The first call creates the adapter and the row click listener. Later calls only replace
		// the items and notify, so the listener is attached once.
		if (addressAdapter != null) {
			addressAdapter.items = items;
			addressAdapter.notifyDataSetChanged();
		} else {
			addressAdapter = new AddressAdapter(context, items, R.layout.it_address);
			addressList.setAdapter(addressAdapter);
			addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> ada, View itemview, int pos, long id) {
					if (clickListener != null) {
						clickListener.onClick(itemview);
					}
				}
			});
		}
		ViewGroup.LayoutParams params = addressList.getLayoutParams();
		if (params != null) {
			// Each row counts as 72 dp plus 1 px. For example, density 2 and 3 rows give (144 + 1)
			// * 3 = 435 px.
			params.height = (int) (((72*density)+1) * datas.length);
			addressList.setLayoutParams(params);
		}
	}
	
}
