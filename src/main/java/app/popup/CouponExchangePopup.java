/*
 * Full-screen popup where the user picks a coupon type of 1, 3 or 5 and a count, then asks for an
 * exchange. Type taps on the WarpLinearLayout go to selectYears, which resets the count to 1. The
 * count buttons keep mCouponCount at 1 or more, and allow a new coupon only while mAmntCurrent
 * covers type × 100 per coupon. The exchange button checks again that a type is chosen and the
 * balance suffices, then casts the listener and calls the activity's exchangeCoupon. A touch
 * released above the title view dismisses the popup.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DistribExchangeListener;

import java.lang.reflect.Field;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.WarpLinearLayout;

public class CouponExchangePopup extends PopupWindow implements View.OnClickListener {

	public interface ExchangeListener {
	}

	public ExchangeListener mListener;

	public TextView
			mBtnExch, mBtnCancel,
			mBtnCountDesc, mBtnCountAdd, mBtnType1Y, mBtnType3Y,
			mBtnType5Y, mTvCount;

	public WarpLinearLayout mWloTypes;

	public View mRootView;

	public Context mContext;

	/**
	 * Balance used by both cost checks. It starts at 0 and nothing in this class assigns it, so
	 * until a caller sets it every add and exchange is refused with the not-enough tip.
	 */
	public int mAmntCurrent, mCouponCount = 1;
	/**
	 * 0 means no type chosen yet; selectYears stores 1, 3 or 5, which is also the cost multiplier
	 * (type × 100 per coupon).
	 */
	public int mTypeCurrent = 0;

	@SuppressLint("InflateParams")
	public CouponExchangePopup(Context context, ExchangeListener listener) {
		super(context);
		
		mContext = context;
		mListener = listener;

		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mRootView = inflater.inflate(R.layout.popw_coupon_exch, null);

		mBtnExch = (TextView) mRootView
				.findViewById(R.id.popcpex_tv_exch);

		mBtnCancel = (TextView) mRootView
				.findViewById(R.id.popcpex_tv_cancel);

		mBtnCancel.setOnClickListener(this);
		mBtnExch.setOnClickListener(this);

		setContentView(mRootView);

		mBtnCountDesc = (TextView) mRootView.findViewById(R.id.popcpex_tv_count_desc);
		mBtnCountAdd = (TextView) mRootView.findViewById(R.id.popcpex_tv_count_add);
		mTvCount = (TextView) mRootView.findViewById(R.id.popcpex_tv_count);
		mBtnCountAdd.setOnClickListener(this);
		mBtnCountDesc.setOnClickListener(this);

		mBtnType1Y = (TextView) mRootView.findViewById(R.id.popcpex_tv_item_1y);
		mBtnType3Y = (TextView) mRootView.findViewById(R.id.popcpex_tv_item_3y);
		mBtnType5Y = (TextView) mRootView.findViewById(R.id.popcpex_tv_item_5y);
		mWloTypes = (WarpLinearLayout) mRootView.findViewById(R.id.popcpex_wlyo_types);
		mWloTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int viewId,
					long id) {
				Log.e("TAG", "mWloItems item click="
						+ viewId + ",mNumGradeClicked=" + viewId);

				// The third argument is matched against the three type views' ids; any other value
				// changes nothing.
				switch (viewId) {
				case R.id.popcpex_tv_item_1y:
					selectYears(1);
					break;
				case R.id.popcpex_tv_item_3y:
					selectYears(3);
					break;
				case R.id.popcpex_tv_item_5y:
					selectYears(5);
					break;
				}
			}

		});

		// Sets PopupWindow's private mLayoutInScreen flag to true by reflection; if the field is
		// missing or not accessible, the stack trace is printed and setup goes on.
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
		// With clipping off, a height equal to the display's pixel height lets the backdrop cover
		// the whole screen.
		this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAnimation);
		
		this.setBackgroundDrawable(new ColorDrawable(0x90000000));

		/* 设置触摸外面时消失 */
		mRootView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int top = mRootView
						.findViewById(R.id.popcpex_tv_title).getTop();

				/* 获得点击的坐标 */
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					/* 判断是否在选择区域内，如果不在选择区域内，则关闭 */
					if (y < top) {
						dismiss();
					}
				}

				// Consuming every touch, including ACTION_DOWN, is what makes the matching
				// ACTION_UP reach this listener.
				return true;
			}
		});
	}

	public void updateCountText() {

		Resources res = mContext.getResources();
		String s = null;
		s = res.getString(R.string.distrib_exch_z);
		// The template's {{a}} placeholder is replaced with the count; with a count of 3 the label
		// shows 3 where {{a}} stood.
		s = s.replace("{{a}}", String.valueOf(mCouponCount));
		mTvCount.setText(s);
	}

	/**
	 * Choosing the current type again does nothing. A new type resets the count to 1 (and its label) and leaves
	 * only the matching button selected.
	 */
	public void selectYears(int v) {
		if (mTypeCurrent == v)
			return;
		mTypeCurrent = v;
		mCouponCount = 1;
		updateCountText();

		mBtnType1Y.setSelected(v == 1);
		mBtnType3Y.setSelected(v == 3);
		mBtnType5Y.setSelected(v == 5);
	}

	@Override
	public void onClick(View v) {
		Resources res = null;
		String s = null;

		switch (v.getId()) {
		case R.id.popcpex_tv_cancel:
			dismiss();
			break;

		case R.id.popcpex_tv_count_desc:

			// The count never drops below 1; tapping minus at 1 does nothing.
			if (mCouponCount <= 1)
				return;

			mCouponCount--;
			updateCountText();

			break;

		case R.id.popcpex_tv_count_add:

			// Another coupon is allowed only while the balance covers the new total cost, as the
			// exchange check asks. With a balance of 600 and type 3, the count may go from 1 to 2
			// (600 >= 600) but not from 2 to 3 (cost 900).
			if ((mAmntCurrent) >= (mCouponCount + 1) * mTypeCurrent * 100) {
				mCouponCount++;
				updateCountText();
			} else {
				res = mContext.getResources();
				s = res.getString(R.string.distrib_exch_notenough);
				Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.popcpex_tv_exch:

			// Exchanging before any type is picked shows the choose-a-type tip and keeps the popup
			// open.
			if (mTypeCurrent < 1) {
				res = mContext.getResources();
				s = res.getString(R.string.distrib_exch_tips);
				Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
				return;
			}

			// Full cost check: with a balance of 500 and type 5, one coupon (500) passes, but two
			// (1000) show the not-enough tip.
			if (mAmntCurrent < mCouponCount * mTypeCurrent * 100) {
				res = mContext.getResources();
				s = res.getString(R.string.distrib_exch_notenough);
				Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
				return;
			}

			// With no listener the exchange tap does nothing and the popup stays open.
			if (null != mListener) {
				// The listener must be a DistribExchangeListener. Its activity's couponPopup is
				// dismissed before exchangeCoupon runs.
				DistribExchangeListener listener = (DistribExchangeListener) mListener;
				Log.e("DistribActivity", "type=" + mTypeCurrent + ",count=" + mCouponCount);
				listener.activity.couponPopup.dismiss();
				listener.activity.exchangeCoupon(mTypeCurrent, mCouponCount, 0);
			}
			break;
		}
	}
}
