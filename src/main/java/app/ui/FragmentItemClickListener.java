/*
 * Routes taps on the home category grid by the adapter's item id. Id -1 opens the lucky popup, and
 * -2 opens the distribution screen, or login when no user is held. Any other id is saved as the
 * pending category before the main activity switches to page 1.
 */
package app.ui;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import app.popup.BaseActivity;
import app.popup.LuckyPopup;

import net.renvodor.masses.DistribActivity;
import net.renvodor.masses.MainActivity;

public class FragmentItemClickListener implements AdapterView.OnItemClickListener {
    public final HomeFragment fragment;

    public FragmentItemClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int mid = (int) fragment.categoryAdapter.getItemId(position);
        if (mid == -1) {
            // The popup is created once and kept on the fragment. Each tap rebinds its activity,
            // hides the sign image, shows it centred and requests lucky data with 0.
            if (fragment.luckyPopup == null)
                fragment.luckyPopup = new LuckyPopup(fragment.getContext());
            LuckyPopup popup = fragment.luckyPopup;
            BaseActivity baseActivity = popup.activity = (BaseActivity) fragment.getActivity();
            popup.signImage.setVisibility(View.GONE);
            popup.showAtLocation(popup.view, Gravity.CENTER_VERTICAL, 0, 0);
            popup.requestLuckyData(baseActivity, 0);
        } else if (mid == -2) {
            if (fragment.app.user == null) {
                fragment.openLogin();
            } else {
                Intent myIntent = new Intent(fragment.getActivity().getApplicationContext(), DistribActivity.class);
                // The uid extra carries the logged-in user's id to the distribution screen.
                myIntent.putExtra("uid", fragment.app.user.id);
                fragment.startActivity(myIntent);
            }
        } else {
            fragment.app.pendingCategoryId = (int) fragment.categoryAdapter.getItemId(position);
            ((MainActivity)fragment.getActivity()).switchPage(1);
        }
    }
}
