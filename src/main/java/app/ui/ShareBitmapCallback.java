package app.ui;

import android.graphics.Bitmap;

import app.net.http.HttpUtils;

import net.renvodor.masses.GoodsActivity;
import net.renvodor.masses.R;

public class ShareBitmapCallback implements HttpUtils.BitmapCallback {
    public final GoodsActivity activity;
    public final String name;
    public final String description;

    public ShareBitmapCallback(GoodsActivity activity, String name, String description) {
        this.activity = activity;
        this.name = name;
        this.description = description;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // The share needs a cover bitmap; if loading fails only a toast is shown and nothing is
        // shared.
        if (bitmap != null) {
            activity.app.shareMiniProgram(activity.getApplicationContext(), name, description, "", bitmap);
        } else {
            activity.showToastRes(R.string.distrib_share_cover_fail, 1);
        }
    }
}
