package app.ui;

import android.graphics.Bitmap;

import app.net.http.HttpUtils;

import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;

// 分享封面图加载回调
public class ShareBitmapCallback2 implements HttpUtils.BitmapCallback {
	public final OrderActivity orderActivity;
	public final String shareTitle;
	public final String shareUrl;

	/**
	 * Sharing needs a cover image. A null bitmap shows a toast and shares nothing.
	 */
	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		if (bitmap != null) {
			orderActivity.app.shareMiniProgram(orderActivity.getApplicationContext(),
					shareTitle, shareUrl, "", bitmap);
		} else {
			orderActivity.showToastRes(R.string.distrib_share_cover_fail, 1);
		}
	}

	public ShareBitmapCallback2(OrderActivity orderActivity, String shareTitle, String shareUrl) {
		this.orderActivity = orderActivity;
		this.shareTitle = shareTitle;
		this.shareUrl = shareUrl;
	}
}
