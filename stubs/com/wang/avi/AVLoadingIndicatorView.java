// Stand-in for com.wang.avi.AVLoadingIndicatorView (not served here): a loading indicator the app
// only finds in its layouts and shows or hides through its container; it draws a plain dot.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 4f, paint);
    }
}
