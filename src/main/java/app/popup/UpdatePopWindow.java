/*
 * Runs an UpdateDownloadTask and shows its percentage in a text and a progress bar. startUpdate
 * shows the window, resets progress to 0, and starts a new task for the given URL; setProgress is
 * the entry point for progress updates. The dismiss listener cancels the current task whenever the
 * window closes, whether by back key or the cancel text.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.net.http.UpdateDownloadTask;

import java.lang.reflect.Field;

import net.renvodor.masses.R;

/**
 * Full-screen progress dialog for an update download. The cancel text or the back key closes it,
 * and either stops the download.
 */
public class UpdatePopWindow extends PopupWindow implements View.OnClickListener {
	public Context mContext;
	public View contentView;
	public TextView progressText, cancelView;
	public ProgressBar progressBar;
	
	/**
	 * Holds the task started by the latest startUpdate call and is null before the first call.
	 */
	public UpdateDownloadTask task;
	
	@SuppressLint("InflateParams")
	public UpdatePopWindow(Context context) {
		super(context);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		contentView = inflater.inflate(R.layout.popw_update, null);
		
		cancelView = (TextView) contentView.findViewById(R.id.popupdate_tv_cancel);
		progressText = (TextView) contentView.findViewById(R.id.popupdate_tv_progress);
		progressBar = (ProgressBar) contentView.findViewById(R.id.popupdate_pgb_bar);

		cancelView.setOnClickListener(this);
		
        setContentView(contentView);
		try {
			Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
			mLayoutInScreen.setAccessible(true);
			mLayoutInScreen.set(UpdatePopWindow.this, true);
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
        setBackgroundDrawable(new ColorDrawable(0x90000000));
		
        contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent me) {
				// Touches on the content are all consumed and never dismiss, so tapping outside
				// the progress area does not close the window.
				return true;
			}
		});
        setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, covering both the back key and the cancel button path.
				if (null != task) {
					task.cancel(true);
				}
			}
		});
	}

	public void startUpdate(String url) {
		showAtLocation(contentView, Gravity.CENTER_VERTICAL, 0, 0);
		setProgress(0);
        task = null;
        // A new task is built on each call, with this window and the context passed to it.
        task = new UpdateDownloadTask(this, mContext);
        task.execute(url);
	}
	
	public void setProgress(int p) {
		// Values above 100 are clamped, so 130 shows "100%". Values below 0 pass through
		// unchanged.
		if (p > 100) p = 100;
		progressText.setText(p + "%");
		progressBar.setProgress(p);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popupdate_tv_cancel:
			if (null != task) {
				// The task is cancelled before dismiss, and the dismiss listener then cancels it
				// again.
				task.cancel(true);
			}
			this.dismiss();
			break;
		}
	}
	
}
