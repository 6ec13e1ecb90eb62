/*
 * Finishes sharing an order as a mini program. Once the cover image has loaded, the stored path
 * and title and the bitmap go to app.shareMiniProgram with an empty text in the fourth argument.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.Toast;

import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

// 分享封面图加载回调
public class OrderShareBitmapCallback implements HttpUtils.BitmapCallback {
	public final OrderActivity orderActivity;
	public final String path;
	public final String title;

	/**
	 * Sharing needs a cover image. A null bitmap shows a toast and shares nothing.
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		if (bitmap != null) {
			// The application context is passed, not the activity itself.
			orderActivity.app.shareMiniProgram(orderActivity.getApplicationContext(),
					path, title, "", bitmap);
		} else {
			orderActivity.showToastRes(R.string.distrib_share_cover_fail, Toast.LENGTH_LONG);
		}
	}

	public OrderShareBitmapCallback(OrderActivity orderActivity, String path, String title) {
		this.orderActivity = orderActivity;
		this.path = path;
		this.title = title;
	}
}
