// Stand-in for com.bumptech.glide.Glide (the served 4.x needs androidx.fragment): with(view)
// .load(url).into(imageView) fetches the picture over HTTP on a plain thread, decodes it and sets it
// on the view on the UI thread; a later load into the same view replaces a pending one. When the
// system property shop.server is set (e.g. http://127.0.0.1:8765), the request goes to that base
// with the URL's own path and query, whatever host the URL names.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class Glide {
    /** The url last asked for each view, so only the latest load is shown. Used on the UI thread. */
    public static final Map<ImageView, String> pending = new WeakHashMap<>();

    public String url;

    public static Glide with(View view) {
        return new Glide();
    }

    public Glide load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Unlike Glide, nothing is cached, resized or transformed: every call starts a new thread and
     * downloads again. A null or empty url only records itself and leaves the view's current
     * picture in place, where Glide would clear it.
     */
    public void into(final ImageView view) {
        final String url = this.url;
        pending.put(view, url);
        if (url == null || url.isEmpty()) {
            return;
        }
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(pending.get(view))) {
                            pending.remove(view);
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    public static Bitmap fetch(String address) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(address);
            String server = System.getProperty("shop.server");
            if (server != null && !server.isEmpty()) {
                url = new URL(server.replaceAll("/+$", "") + url.getFile());
            }
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("Glide", "load " + address + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
