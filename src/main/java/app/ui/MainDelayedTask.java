/*
 * When run, ends a refresh that refreshLayout still shows by calling onLoadFailed(1). A refresh
 * that has already stopped is left alone.
 */
package app.ui;

import net.renvodor.masses.MainActivity;

public class MainDelayedTask implements Runnable {
    public final MainActivity mainActivity;

    public MainDelayedTask(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void run() {
        if (mainActivity.refreshLayout.isRefreshing()) { // 強制结束
            mainActivity.onLoadFailed(1);
        }
    }
}
