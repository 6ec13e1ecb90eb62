// Stand-in for com.youth.banner.listener.OnPageChangeListener (the served banner needs androidx
// ViewPager2): what a Banner tells its listeners when it turns to a page.
package com.youth.banner.listener;

public interface OnPageChangeListener {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
