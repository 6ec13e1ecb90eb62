// Stand-in for com.youth.banner.indicator.RoundLinesIndicator (the served banner needs androidx
// ViewPager2): a rounded track under a Banner with the current page's segment drawn over it.
package com.youth.banner.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class RoundLinesIndicator extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int count;
    public int current;
    public int selectedWidth;

    public RoundLinesIndicator(Context context) {
        super(context);
        selectedWidth = (int) (10 * getResources().getDisplayMetrics().density);
    }

    public void setSelectedWidth(int selectedWidth) {
        this.selectedWidth = selectedWidth;
        requestLayout();
    }

    /** Called by the Banner whenever its page count or current page changes. */
    public void onPageChanged(int count, int current) {
        this.count = count;
        this.current = current;
        setVisibility(count > 1 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(count * selectedWidth, (int) (3 * getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        // The colors are fixed here, a half-clear white track and a white segment, while the
        // library's indicator reads them from its settings.
        paint.setColor(0x88FFFFFF);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(current * selectedWidth, 0, (current + 1) * selectedWidth, getHeight(), r, r, paint);
    }
}
