/*
 * Bottom popup that lists stores together with consignee name and phone fields. Text watchers copy
 * every edit into the consignee and phone strings. show pre-fills both fields from an address,
 * then fills and sizes the list. A store tap is accepted only when a name is entered and the phone
 * has at least 8 characters. The name and phone are then written into the row's StoreHolder, and
 * the row view is passed to the listener. The constructor calls show, so the window appears at
 * once.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.holder.StoreHolder;
import app.data.ConsigneeAddress;
import app.data.Location;
import app.ui.adapter.ListItemAdapter;

import app.util.DebugLog;

import java.lang.reflect.Field;
import java.util.LinkedList;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdListView;

public class StorePopWindow extends PopupWindow {

	public View contentView;
	/** 门店列表 */
	public BirdListView storeList;
	public ListItemAdapter storeAdapter;
	public View.OnClickListener clickListener;
	public TextView contactTitle;
    public EditText consigneeEdit, phoneEdit;
	/**
	 * Both start empty, so the length checks on a tap reject the tap until something is typed; the
	 * watchers keep them equal to the edit text.
	 */
	public String consignee = "", phone = "";

	@SuppressLint("InflateParams")
	public StorePopWindow(Context context, View.OnClickListener listener, Location[] datas, ConsigneeAddress address, float density) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.clickListener = listener;
		contentView = inflater.inflate(R.layout.popw_stores, null);
		storeList = contentView.findViewById(R.id.store_blv_stores);
        contactTitle = contentView.findViewById(R.id.store_tv_contact_title);

        consigneeEdit = contentView.findViewById(R.id.store_et_consignee);
		// Consignee names are capped at 8 characters.
		consigneeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		consigneeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// afterTextChanged also fires for setText, so the pre-fill in show updates these
				// strings too.
				consignee = s.toString();
				DebugLog.logText(DebugLog.begin("mStrConsignee="), consignee, "PopWinStores");
			}
		});
        phoneEdit = contentView.findViewById(R.id.store_et_phone);
		// Number keyboard and an 11-character cap for the phone.
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				phone = s.toString();
				DebugLog.logText(DebugLog.begin("mStrPhone="), phone, "PopWinStores");
			}
		});
		
        setContentView(contentView);
		// Sets PopupWindow's private mLayoutInScreen flag by reflection so, with clipping off and
		// full display height, the window covers the screen. A missing or inaccessible field is
		// printed and ignored.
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
        setBackgroundDrawable(new ColorDrawable(0x80000000));
		
        contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent me) {
				// The contact title's top is the boundary: a release above it dismisses, and every
				// touch is consumed.
				int top = contactTitle.getTop();
				int y = (int) me.getY();
				if (me.getAction() == MotionEvent.ACTION_UP) {
					if (y < top) {
						StorePopWindow.this.dismiss();
					}
				}
				return true;
			}
		});
        show(context, datas, address, density);
    }
	
	public void show(final Context context, Location[] datas, ConsigneeAddress address, float density) {
		if (contentView != null) {
			showAtLocation(contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		
		DebugLog.logNumber(DebugLog.begin("datas="), datas.length, "PopWinStores");
		
        // With a null address, the fields keep whatever text they already hold.
        if (address != null) {
            consigneeEdit.setText(address.consignee);
            phoneEdit.setText(address.phone);
        }
        LinkedList<Location> items = new LinkedList<>();
		for (int i = 0; i < datas.length; i++) {
			items.add(datas[i]);
		}
		
		// The adapter and its tap handler are created on the first call only; later calls replace
		// the items and notify.
		if (storeAdapter != null) {
			storeAdapter.items = items;
			storeAdapter.notifyDataSetChanged();
		} else {
			storeAdapter = new ListItemAdapter(context, items, R.layout.it_store);
			storeList.setAdapter(storeAdapter);
			storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> ada, View itemview, int pos, long id) {
					String msg;
					// The checks read the watched strings, and each failure shows the matching
					// hint text as a toast and stops there.
					if (consignee.length() < 1) {
						msg = context.getResources().getString(R.string.store_et_consignee_hint);
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					if (phone.length() < 8) {
						msg = context.getResources().getString(R.string.store_et_phone_hint);
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					// The row's tag is expected to be a StoreHolder. Its title and subtitle are
					// overwritten with the entered name and phone before the listener gets the row
					// view, so the listener reads the contact data from the tag. With a null tag
					// or no listener, nothing happens.
					StoreHolder holder = (StoreHolder) itemview.getTag();
					if (holder != null && clickListener != null) {
					    holder.title = consignee;
                        holder.subtitle = phone;
						clickListener.onClick(itemview);
					}
				}
			});
		}
		ViewGroup.LayoutParams params = storeList.getLayoutParams();
		if (params != null) {
			// Each row counts as 72 dp plus 1 px, and 20 dp is added once. For example, density 3
			// and 2 rows give (216 + 1) * 2 + 60 = 494 px.
			params.height = (int) (((72 * density) + 1) * datas.length + density * 20);
			storeList.setLayoutParams(params);
		}
	}
	
}
