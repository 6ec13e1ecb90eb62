/*
 * Downloads the image for a BirdImageView on a background thread and reports back through the
 * view's handler. The URL comes from the view and is passed through HttpUtils.route. A 200
 * response is read fully into memory, decoded by the view, optionally cached, and sent as message
 * 1 carrying the bitmap. Other status codes send 3, and an IOException sends 2.
 */
package app.popup;

import android.graphics.Bitmap;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.renvodor.masses.widget.BirdImageView;

import app.net.http.HttpUtils;

public class BitmapLoadThread extends Thread {
	public final BirdImageView view;
	public BitmapLoadThread(BirdImageView view) {
		super();
		this.view = view;
	}
	@Override
	public void run() {
        HttpURLConnection conn = null;
        try {
            // The thread must be started with start() so this network work stays off the UI
            // thread.
            conn = (HttpURLConnection) new URL(HttpUtils.route(view.url)).openConnection();
            conn.setRequestMethod("GET");
            // 10 * 1000 ms gives a ten-second limit that applies to connecting.
            conn.setConnectTimeout(10 * 1000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 获取请求返回的输入流
                InputStream is = conn.getInputStream();
                // 创建1024字节的缓冲区
                byte[] buffer = new byte[1024];
                // 创建字节流
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // 将输入流中的数据暂存到字节流中
                int len = 0;
                // A read error mid-stream is printed and passed on, so it reports 2 and nothing
                // truncated is decoded or cached.
                try {
                    while ((len = is.read(buffer)) > -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                // The whole buffered response is decoded at once. For caching, the same bytes are
                // wrapped in a new input stream, since the output stream cannot be read back
                // directly.
                Bitmap bitmap = view.decodeBitmap(null, baos);
                if (view.useCache) {
                    ByteArrayInputStream sbs = new ByteArrayInputStream(baos.toByteArray());
                    // 缓存
                    view.saveCache(sbs);
                }
                // what 1 marks success, and obj carries the decoded bitmap to the handler's
                // thread.
                Message msg = Message.obtain();
                msg.obj = bitmap;
                msg.what = 1;
                view.handler.sendMessage(msg);
                is.close();
            } else {// 图片加载失败
                // Code 3 means the server answered with a status other than 200.
                view.handler.sendEmptyMessage(3);
            }
        } catch (IOException e) {
            e.printStackTrace();
            view.handler.sendEmptyMessage(2);
        }
    }
}
