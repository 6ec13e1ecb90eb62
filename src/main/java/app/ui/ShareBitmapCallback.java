/*
 * Finishes a mini-program share once the cover bitmap loads. With a bitmap it shares path and
 * title with an empty description; when loading gave null it shows the share-cover failure toast
 * instead.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.Toast;

import app.net.http.HttpUtils;

import net.renvodor.masses.GoodsActivity;
import net.renvodor.masses.R;

public class ShareBitmapCallback implements HttpUtils.BitmapCallback {
    public final GoodsActivity activity;
    public final String path;
    public final String title;

    public ShareBitmapCallback(GoodsActivity activity, String path, String title) {
        this.activity = activity;
        this.path = path;
        this.title = title;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            activity.app.shareMiniProgram(activity.getApplicationContext(), path, title, "", bitmap);
        } else {
            activity.showToastRes(R.string.distrib_share_cover_fail, Toast.LENGTH_LONG);
        }
    }
}
