/*
 * Full-screen popup that collects a rating for three aspects (quality, delivery speed, service
 * attitude), each picked from five option views, plus a short text message. Every option click
 * records its index in the matching choice field and repaints all rows through updateSelection.
 * The OK button checks that all three choices are set. If one is missing it shows a toast;
 * otherwise it opens a confirmation dialog through app whose SubmitListener calls submitter.
 * Callers must set app and submitter before OK is pressed, since neither is assigned here.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import app.net.http.AppUtils.ResultCallback;
import app.util.DebugLog;
import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.R;

public class CommentPopup extends PopupWindow implements View.OnClickListener
{
	/**
	 * Used only to show the confirmation dialog when OK is pressed with all three choices made.
	 */
	public BirdApplication app;

	public Context context;

	public View contentView;

	// 确定|取消
	public TextView okButton;

	public TextView cancelButton;

	// 品质|配送速度|服务态度
	public TextView[] qualityViews = new TextView[] { null, null, null, null , null };

	/**
	 * Holds the five delivery-speed options; the index in the array is the value stored in
	 * expresserChoice.
	 */
	public TextView[] expresserViews = new TextView[] { null, null, null, null, null };

	public TextView[] serviceViews = new TextView[] { null, null, null, null, null };

	/**
	 * Each choice field indexes its view array; OK treats any negative value as that aspect still
	 * unrated.
	 */
	public int qualityChoice = -1;       // 品质选择: -1未选择，0~4 选择
	
	public int expresserChoice = -1;   // 配送速度选择
	
	public int serviceChoice = -1;     // 服务态度选择

	public EditText msgInput;

	// 确认提交评论时的回调
	public ResultCallback submitter;
	
	/**
	 * Kept equal to the input's text by the watcher below, so it stays within the 12-character
	 * filter limit.
	 */
	public String message = "";
	
	@SuppressLint("InflateParams")
	public CommentPopup(Context context)
	{
		super(context);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent, so the popup's size comes from the setWidth and setHeight
		// calls below, not from the layout root.
		contentView = inflater.inflate(R.layout.popw_comment, null); 

		// 确定|取消
		okButton = (TextView) contentView.findViewById(R.id.popcomment_tv_ok);
		okButton.setOnClickListener(this);

		cancelButton = (TextView) contentView.findViewById(R.id.popcomment_tv_cancel);
		cancelButton.setOnClickListener(this);

		// 品质
		qualityViews[0] = (TextView) contentView.findViewById(R.id.popcomment_tv_quality0);
		qualityViews[1] = (TextView) contentView.findViewById(R.id.popcomment_tv_quality1);
		qualityViews[2] = (TextView) contentView.findViewById(R.id.popcomment_tv_quality2);
		qualityViews[3] = (TextView) contentView.findViewById(R.id.popcomment_tv_quality3);
		qualityViews[4] = (TextView) contentView.findViewById(R.id.popcomment_tv_quality4);
		// All fifteen option views share this class's onClick, which tells them apart by view id.
		for (int i = 0; i < 5; i++)
		{
			qualityViews[i].setOnClickListener(this);
		}

		// 配送速度
		expresserViews[0] = (TextView) contentView.findViewById(R.id.popcomment_tv_epresser0);
		expresserViews[1] = (TextView) contentView.findViewById(R.id.popcomment_tv_epresser1);
		expresserViews[2] = (TextView) contentView.findViewById(R.id.popcomment_tv_epresser2);
		expresserViews[3] = (TextView) contentView.findViewById(R.id.popcomment_tv_epresser3);
		expresserViews[4] = (TextView) contentView.findViewById(R.id.popcomment_tv_epresser4);
		for (int i = 0; i < 5; i++)
		{
			expresserViews[i].setOnClickListener(this);
		}

		// 服务态度
		serviceViews[0] = (TextView) contentView.findViewById(R.id.popcomment_tv_service0);
		serviceViews[1] = (TextView) contentView.findViewById(R.id.popcomment_tv_service1);
		serviceViews[2] = (TextView) contentView.findViewById(R.id.popcomment_tv_service2);
		serviceViews[3] = (TextView) contentView.findViewById(R.id.popcomment_tv_service3);
		serviceViews[4] = (TextView) contentView.findViewById(R.id.popcomment_tv_service4);
		for (int i = 0; i < 5; i++)
		{
			serviceViews[i].setOnClickListener(this); 
		}

		msgInput = (EditText) contentView.findViewById(R.id.popcomment_et_msg);
		msgInput.setInputType(InputType.TYPE_CLASS_TEXT);
		// Text typed or pasted past 12 characters is cut off by the filter before the watcher sees
		// it.
		msgInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter( 12) });

		msgInput.addTextChangedListener(new TextWatcher() {           
			@Override  
			public void onTextChanged(CharSequence s, int start, int before, int count) {  

			}              

			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count,  
					int after) {  

			}              

			@Override  
			public void afterTextChanged(Editable s) {  
				// Runs after every edit, so message always has the current text without the caller
				// reading the EditText.
				message = s.toString();  
				DebugLog.appendAndLog(DebugLog.builder("mStrMsg="), message, "PopupWindowComment");
			}  
		});        

		setContentView(contentView);

		// 通过反射让弹窗布局在整个屏幕内
		try
		{
			Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
			mLayoutInScreen.setAccessible(true);
			// If the field is missing or inaccessible, the exception is only printed and the popup
			// keeps the default layout behaviour.
			mLayoutInScreen.set(this, true);
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

		// With clipping off, the window may extend past the screen edges, matching the full-screen
		// layout set above.
		setClippingEnabled(false);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Uses the display's pixel height, so a 1920-pixel-high display gives a 1920-pixel popup.
		setHeight(context.getResources().getDisplayMetrics().heightPixels);

		// Focus lets the EditText receive keyboard input while the popup is shown.
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);

		// ARGB value: alpha 0x90 (144 of 255) over black dims the screen behind the popup.
		ColorDrawable dw = new ColorDrawable(0x90000000);
		// 设置弹出窗体的背景
		setBackgroundDrawable(dw);

		contentView.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
			{		
				// The title is looked up on every touch; a release above its top edge counts as
				// tapping the dimmed area.
				View tv = contentView.findViewById(R.id.popcomment_tv_title);
				int top = tv.getTop();

				int y = (int) event.getY();
				if ((event.getAction() == MotionEvent.ACTION_UP) && (y < top)) // 点击标题上方区域时关闭窗口
				{
					dismiss();
				}

				// Returning true consumes every touch reaching the root, including ones below the
				// title that do not dismiss. For example, with the title top at 300, a release at
				// y 120 dismisses and one at y 500 does nothing.
				return true;
			}
		});
	}

	/** 按当前选择刷新各选项的背景与文字颜色 */
	public final void updateSelection()
	{
		// Repaints all three rows on each call. For example, qualityChoice 2 turns only
		// qualityViews[2] green with white text, and a choice of -1 leaves its whole row gray.
		for (int i = 0; i < 5; i++)
		{
			qualityViews[i].setBackgroundResource(qualityChoice == i ? R.drawable.bg_solid_green_round : R.drawable.bg_border_gray_round);
			qualityViews[i].setTextColor( context.getResources().getColor( qualityChoice == i ? R.color.cr_white : R.color.cr_gray ));

			expresserViews[i].setBackgroundResource(expresserChoice == i ? R.drawable.bg_solid_green_round : R.drawable.bg_border_gray_round);
			expresserViews[i].setTextColor( context.getResources().getColor( expresserChoice == i ? R.color.cr_white : R.color.cr_gray ));

			serviceViews[i].setBackgroundResource(serviceChoice == i ? R.drawable.bg_solid_green_round : R.drawable.bg_border_gray_round);
			serviceViews[i].setTextColor( context.getResources().getColor( serviceChoice == i ? R.color.cr_white : R.color.cr_gray ));
		}
	}

	/** 处理选项、取消与确定的点击 */
	public void onClick(View v)
	{
		// Stays 0 when all three aspects are rated; generated resource ids are positive, so the
		// later greater-than-zero test means something is missing.
		int messageResId = 0;
		
		switch (v.getId())
		{
		// Choosing the already selected option sets the same index again, so nothing visibly
		// changes.
		case R.id.popcomment_tv_quality0:
			qualityChoice = 0;
			updateSelection();
			break;
		case R.id.popcomment_tv_quality1:
			qualityChoice = 1;
			updateSelection();
			break;
		case R.id.popcomment_tv_quality2:
			qualityChoice = 2;
			updateSelection();
			break;
		case R.id.popcomment_tv_quality3:
			qualityChoice = 3;
			updateSelection();
			break;
		case R.id.popcomment_tv_quality4:
			qualityChoice = 4;
			updateSelection();
			break;
			
		case R.id.popcomment_tv_epresser0:
			expresserChoice = 0;
			updateSelection();
			break;
		case R.id.popcomment_tv_epresser1:
			expresserChoice = 1;
			updateSelection();
			break;
		case R.id.popcomment_tv_epresser2:
			expresserChoice = 2;
			updateSelection();
			break;
		case R.id.popcomment_tv_epresser3:
			expresserChoice = 3;
			updateSelection();
			break;
		case R.id.popcomment_tv_epresser4:
			expresserChoice = 4;
			updateSelection();
			break;
			
		case R.id.popcomment_tv_service0:
			serviceChoice = 0;
			updateSelection();
			break;
		case R.id.popcomment_tv_service1:
			serviceChoice = 1;
			updateSelection();
			break;
		case R.id.popcomment_tv_service2:
			serviceChoice = 2;
			updateSelection();
			break;
		case R.id.popcomment_tv_service3:
			serviceChoice = 3;
			updateSelection();
			break;
		case R.id.popcomment_tv_service4:
			serviceChoice = 4;
			updateSelection();
			break;
			
		case R.id.popcomment_tv_cancel:
			// Choices are not reset, so showing this same instance again keeps the previous
			// selections and colours.
			dismiss();
			break;

		case R.id.popcomment_tv_ok:
			// 判断评论是否完整									
			if (qualityChoice < 0) {  
				messageResId = R.string.order_comment_quality;
			}else if (expresserChoice < 0) {  
				messageResId = R.string.order_comment_expresser;
			}else if (serviceChoice < 0) {  
				messageResId = R.string.order_comment_service;
			}
			if( messageResId > 0 ) {		
				// The {{c}} placeholder in the empty-comment template is replaced with the name of
				// the missing aspect.
				String s = context.getResources().getString(R.string.order_comment_empty).replace("{{c}}", context.getResources().getString( messageResId ));
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
			else {
				// 询问提交数据
				String title = context.getResources().getString(R.string.order_comment_submit);
				String msg = context.getResources().getString(R.string.order_comment_tips);
				String strYes = context.getResources().getString(R.string.sys_yes);
				String strNo = context.getResources().getString(R.string.sys_cancel);

				// The popup is not dismissed here; it stays open behind the confirmation dialog.
				app.showConfirmDialog(strYes, strNo, title, msg, new SubmitListener(this), new CancelListener(this), context, R.drawable.ic_ask);
			}
			break;
		}    
	}
}
