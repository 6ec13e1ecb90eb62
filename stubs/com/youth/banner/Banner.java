// Stand-in for com.youth.banner.Banner (the served banner needs androidx ViewPager2): a layout that
// shows its adapter's pages one at a time, turns to the next page every delay time while it is on
// screen, and tells its page listeners and its indicator. Only the members the app calls.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import java.util.ArrayList;

public class Banner extends FrameLayout {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<OnPageChangeListener> pageListeners = new ArrayList<>();
    public BannerAdapter adapter;
    public RecyclerView.ViewHolder holder;
    public RoundLinesIndicator indicator;
    public long delayTime = 3000;
    public int currentItem;

    public final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            currentItem = 0;
            showPage();
        }
    };

    public final Runnable turner = new Runnable() {
        @Override
        public void run() {
            int count = adapter.getRealCount();
            if (count > 1) {
                currentItem = (currentItem + 1) % count;
                // Each turn reports to the listeners all at once, with offset 0 and state 2 then
                // 0, without the scrolling in between that the library's ViewPager2 gives.
                for (OnPageChangeListener l : new ArrayList<>(pageListeners)) {
                    l.onPageScrollStateChanged(2);
                    l.onPageSelected(currentItem);
                    l.onPageScrolled(currentItem, 0f, 0);
                    l.onPageScrollStateChanged(0);
                }
            }
            showPage();
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setAdapter(BannerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        if (holder != null) {
            removeView(holder.itemView);
            holder = null;
        }
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
        currentItem = 0;
        showPage();
        return this;
    }

    public Banner setIndicator(RoundLinesIndicator indicator) {
        if (this.indicator != null) {
            removeView(this.indicator);
        }
        this.indicator = indicator;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (10 * getResources().getDisplayMetrics().density);
        addView(indicator, lp);
        indicator.onPageChanged(adapter != null ? adapter.getRealCount() : 0, currentItem);
        return this;
    }

    public Banner setIndicatorSelectedWidth(int width) {
        if (indicator != null) {
            indicator.setSelectedWidth(width);
        }
        return this;
    }

    public Banner setDelayTime(long delayTime) {
        this.delayTime = delayTime;
        schedule();
        return this;
    }

    public Banner addOnPageChangeListener(OnPageChangeListener listener) {
        pageListeners.add(listener);
        return this;
    }

    /** Binds the current page into the one page holder and schedules the next turn. */
    public void showPage() {
        int count = adapter.getRealCount();
        if (count > 0) {
            if (holder == null) {
                holder = adapter.onCreateHolder(this, 0);
                addView(holder.itemView, 0);
            }
            holder.itemView.setVisibility(VISIBLE);
            adapter.onBindView(holder, adapter.getData(currentItem), currentItem, count);
        } else if (holder != null) {
            holder.itemView.setVisibility(INVISIBLE);
        }
        if (indicator != null) {
            indicator.onPageChanged(count, currentItem);
        }
        schedule();
    }

    /** The next turn is due delayTime from now while the banner is on screen with two pages or more. */
    public void schedule() {
        handler.removeCallbacks(turner);
        if (adapter != null && adapter.getRealCount() > 1 && isAttachedToWindow()) {
            handler.postDelayed(turner, delayTime);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    public void onDetachedFromWindow() {
        handler.removeCallbacks(turner);
        super.onDetachedFromWindow();
    }
}
