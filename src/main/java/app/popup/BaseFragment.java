/*
 * Abstract fragment base that declares hooks for reload, data loading, visibility and location
 * updates. Only loadData must be implemented; the other hooks default to empty. It also offers a
 * loading-indicator toggle and a toast helper.
 */
package app.popup;

import android.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.data.GeoPoint;

import com.wang.avi.AVLoadingIndicatorView;

import net.renvodor.masses.BirdApplication;

public abstract class BaseFragment extends Fragment {
    public BirdApplication app;
    public View rootView;
    public RelativeLayout loadingContainer;
    public AVLoadingIndicatorView loadingView;

    /** 刷新 */
    public void onReload() {
    }
    /** 载入数据到页面 */
    public abstract void loadData();
    /** 页面显示 */
    public void onVisible() {
    }
    /** 页面隐藏 */
    public void onHidden() {
    }
    /** 位置更新 */
    public void onEvent(GeoPoint geoPoint) {
    }

    /** 设置菊花显示状态 */
    public void setLoading(boolean b) {
        // When a subclass has not assigned the container, the view is skipped, but the loading
        // flag below is still updated.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(b ? View.VISIBLE : View.GONE);
        }
        loading = b;
    }

    public void showToast(int resId, int length) {
        String msg = getResources().getString(resId);
        // getResources and getActivity need the fragment to be attached, so call this only while
        // it is attached to an activity.
        Toast toast = Toast.makeText(this.getActivity(), msg, length);
        toast.show();
    }

    /**
     * Mirrors the last value passed to setLoading and starts as false.
     */
    public boolean loading = false;

}
