/*
 * Shows a full-screen agreement dialog with two panels: the main content with accept and exit, and
 * a confirmation panel reached by tapping exit. Switching between panels is handled inside the
 * class. Accept, final exit and the service and privacy links all go to the caller's listener,
 * which must tell them apart by view id. The window is displayed at the end of the constructor.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.renvodor.masses.R;

public class AgreementPopWindow extends PopupWindow implements View.OnClickListener {
	
	public View contentView;
	public LinearLayout contentLayout;
	public LinearLayout askContentLayout;
	/** 服务条款 */
	public TextView serviceView;
	/** 隐私协议 */
	public TextView privacyView;
	/** 同意并继续 */
	public TextView okView;
	/** 退出 */
	public TextView cancelView;
	/** 同意并继续 */
	public TextView askOkView;
	/** 仍然退出 */
	public TextView askCancelView;

	@SuppressLint("InflateParams")
	public AgreementPopWindow(final Context context, View.OnClickListener listener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		contentView = inflater.inflate(R.layout.popw_agreement, null);
		okView = contentView.findViewById(R.id.popagmnt_tv_ok);
		cancelView = contentView.findViewById(R.id.popagmnt_tv_cancel);
		askOkView = contentView.findViewById(R.id.popagmnt_tv_ask_ok);
		askCancelView = contentView.findViewById(R.id.popagmnt_tv_ask_cancel);
		contentLayout = contentView.findViewById(R.id.popagmnt_lyo_content);
		askContentLayout = contentView.findViewById(R.id.popagmnt_lyo_ask_content);
		privacyView = contentView.findViewById(R.id.popagmnt_tv_privacy);
		serviceView = contentView.findViewById(R.id.popagmnt_tv_service);
		
		// cancelView and askOkView only toggle panels here; the remaining four views report to the
		// caller's listener.
		cancelView.setOnClickListener(this);
		askOkView.setOnClickListener(this);
		okView.setOnClickListener(listener);
		askCancelView.setOnClickListener(listener);
		serviceView.setOnClickListener(listener);
		privacyView.setOnClickListener(listener);
		
        setContentView(contentView);
		// Sets PopupWindow's private mLayoutInScreen flag by reflection so, with clipping off and
		// full display height, the window covers the screen. A missing or inaccessible field is
		// printed and ignored.
		try {
			Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
			mLayoutInScreen.setAccessible(true);
			mLayoutInScreen.set(AgreementPopWindow.this, true);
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
        // A fully transparent background, so nothing behind the dialog is dimmed.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
        // Displaying from the constructor makes every new instance visible at once, centred
        // vertically.
        showAtLocation(contentView, Gravity.CENTER_VERTICAL, 0, 0);
	}

	@Override
	public void onClick(View view) {
		// Only the two toggle ids are matched, and any other view does nothing. Exit hides the
		// main panel and shows the confirmation, and continue on that panel swaps them back.
		switch (view.getId()) {
			case R.id.popagmnt_tv_ask_ok:
				contentLayout.setVisibility(View.VISIBLE);
				askContentLayout.setVisibility(View.GONE);
				break;
			case R.id.popagmnt_tv_cancel:
				contentLayout.setVisibility(View.GONE);
				askContentLayout.setVisibility(View.VISIBLE);
				break;
		}
	}
	
}
