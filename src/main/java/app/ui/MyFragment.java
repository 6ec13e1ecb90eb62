/*
 * Builds the account page. onCreateView inflates the layout once, caches its views and registers
 * this fragment as their click listener. loadData then fills the page from the shared application
 * state (user, wechatUser, region). Clicks are dispatched by view id, and most entries first call
 * checkLogin, which opens the login screen and blocks the action when no user is set. The region
 * row opens a picker with request 1030, and onActivityResult fetches the chosen region only when
 * it differs from the current one. Logout clears the user in memory and on disk, then redraws.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Store;
import app.net.http.AppUtils;
import app.popup.BaseFragment;

import net.renvodor.masses.AboutActivity;
import net.renvodor.masses.AddressActivity;
import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.CookeryMysActivity;
import net.renvodor.masses.CouponActivity;
import net.renvodor.masses.DistribActivity;
import net.renvodor.masses.LandlordActivity;
import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.LuckyActivity;
import net.renvodor.masses.MainActivity;
import net.renvodor.masses.OrderActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.RegionActivity;
import net.renvodor.masses.SuggestActivity;
import net.renvodor.masses.WebviewActivity;
import net.renvodor.masses.widget.BirdImageView;

/**
 * 我的
 */
@SuppressLint("ValidFragment")
public class MyFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Four order-status rows that onClick maps to order tabs 0–3.
	 */
	public LinearLayout order1Layout;
	public LinearLayout order2Layout;
	public LinearLayout order3Layout;
	public LinearLayout order4Layout;
	/**
	 * Shown only when logged out; loadData toggles it opposite to userInfoLayout and logoutLayout.
	 */
	public LinearLayout loginLayout;
	public LinearLayout userInfoLayout;
	public LinearLayout cookeryLayout;
	/**
	 * Hidden at the start of each loadData and shown only when the region's landerFlag is
	 * positive.
	 */
	public LinearLayout landlordLayout;
	public LinearLayout addressLayout;
	public LinearLayout distribLayout;
	public LinearLayout luckyLayout;
	public LinearLayout logoutLayout;
	public LinearLayout couponLayout;
	public LinearLayout aboutLayout;
	public LinearLayout suggestLayout;
	public LinearLayout cooperationLayout;

	public LinearLayout regionLayout;

	/**
	 * Avatar; clicking it acts like the login row.
	 */
	public BirdImageView headImage;
	public TextView userPhoneText;
	public TextView userNameText;
	/**
	 * Updated by loadData and by RegionSaveCallback after a region change.
	 */
	public TextView regionNameText;
	/**
	 * Set once in onCreateView to a fixed string.
	 */
	public TextView versionText;

	/**
	 * Redraws the page from app.user, app.wechatUser and app.region. It runs on first view creation and
	 * after logout, so every view it hides or shows must be set on both branches.
	 */
	@Override
	public void loadData() {
		if (app.user != null) {
			// Name and avatar come only from the WeChat profile; with a user but no wechatUser,
			// the name and avatar already shown stay as they were.
			if (app.wechatUser != null) {
				userNameText.setText(app.wechatUser.nickname);
				// Backslashes are stripped from the stored URL and http is switched to https
				// before loading at size 80.
				String avatar = app.wechatUser.headImageUrl.replaceAll("\\\\", "");
				avatar = avatar.replaceAll("http://", "https://");
				headImage.loadImage(avatar, true, 80);
			}
			logoutLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			userInfoLayout.setVisibility(View.VISIBLE);

			// A null phone, or one shorter than six characters, shows the level-0 text instead.
			if (app.user.phone != null && app.user.phone.length() >= 6) {
				userPhoneText.setText(app.user.phone);
			} else {
				userPhoneText.setText(getResources().getString(R.string.my_level0));
			}
		} else {
			String hint = getResources().getString(R.string.app_nologin);
			userNameText.setText(hint);
			headImage.setImageResource(R.drawable.ic_user_default);
			logoutLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			userInfoLayout.setVisibility(View.GONE);
		}
		// Reset on every call so that logout or a region without the flag hides the entry.
		landlordLayout.setVisibility(View.GONE);

		// With no region, the region label keeps its previous text.
		if (app.region != null) {
			if (app.region.landerFlag > 0) {
				landlordLayout.setVisibility(View.VISIBLE);
			}
			regionNameText.setText(app.region.name);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's 1030 result is handled; other codes, including 1031 from checkLogin,
		// are ignored here.
		if (requestCode == 1030 && data != null) {
			Store region = (Store) data.getSerializableExtra("region_data");
			if (region == null) {
				Log.e("MainFragmMy", "onActivityResult region_id null");
			} else if (app.region == null || region.id != app.region.id) {
				int region_id = region.id;
				app.fetchRegionData(getActivity(), region_id, 0, new RegionSaveCallback(this, region_id));
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// -1 means no order tab. The four order rows set 0–3 and the openOrders call after the
		// switch handles them, e.g. order3 gives tab 2.
		int order_tab = -1;
		switch (v.getId()){
		case R.id.my_lyo_order1:
			order_tab = 0;
			break;
		case R.id.my_lyo_order2:
			order_tab = 1;
			break;
		case R.id.my_lyo_order3:
			order_tab = 2;
			break;
		case R.id.my_lyo_order4:
			order_tab = 3;
			break;
		// Avatar and login row both just run checkLogin, which opens login only when no user is
		// set.
		case R.id.my_img_headimg:
		case R.id.my_lyo_login:
			checkLogin();
			break;
		case R.id.my_lyo_region:
			intent = new Intent(getActivity().getApplicationContext(), RegionActivity.class);
			Bundle bundle = new Bundle();
			// The current region, possibly null, goes to the picker under the same key that
			// onActivityResult reads back.
			bundle.putSerializable("region_data", app.region);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1030);
			break;
		case R.id.my_lyo_about:
			intent = new Intent(getActivity().getApplicationContext(), AboutActivity.class);
			intent.putExtra("id", 128);
			startActivity(intent);
			break;
		case R.id.my_lyo_item_address:
			// Each account entry below needs a user: checkLogin returns false and opens login
			// otherwise, and the intent carries app.user.id as uid.
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), AddressActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		case R.id.my_lyo_item_cookery:
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), CookeryMysActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		case R.id.my_lyo_item_coupon:
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), CouponActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		case R.id.my_lyo_item_distrib:
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), DistribActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		case R.id.my_lyo_item_lucky:
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), LuckyActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		case R.id.my_lyo_item_suggest:
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), SuggestActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		case R.id.my_lyo_item_cooperation:
			// Needs no login; the page URL is siteUrl with an empty path.
			final String cooperationTitle = getResources().getString(R.string.menu_cooperation);
			final String cooperationUrl = AppUtils.siteUrl("");
			MainActivity mainActivity = (MainActivity) getActivity();
			intent = new Intent(mainActivity.getApplicationContext(), WebviewActivity.class);
			intent.putExtra("url", cooperationUrl);
			intent.putExtra("title", cooperationTitle);
			startActivity(intent);
			break;

		case R.id.my_lyo_item_landlord:
			if (checkLogin()) {
				MainActivity activity = (MainActivity) getActivity();
				intent = new Intent(activity.getApplicationContext(), LandlordActivity.class);
				intent.putExtra("uid", app.user.id);
				startActivity(intent);
			}
			break;

		// Logout asks for confirmation first; cancelling leaves the user logged in.
		case R.id.my_lyo_logout:
			String title = getResources().getString(R.string.my_logout_title);
			String content = getResources().getString(R.string.my_logout_cont);
			String text_yes = getResources().getString(R.string.sys_yes);
			String text_no = getResources().getString(R.string.sys_cancel);
			app.showConfirmDialog(text_yes, text_no, title, content, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The in-memory user and wechatUser are cleared and both saved login files are
					// overwritten with "{}" before loadData, so the redraw takes the logged-out
					// branch.
					app.wechatUser = null;
					app.user = null;
					AppUtils.writeObjectToFile(getContext(), "{}", "auth_login.json", false);
					AppUtils.writeObjectToFile(getContext(), "{}", "user_login.json", false);
					loadData();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, getActivity(), R.drawable.ic_ask);
			break;
		default:
			break;
		}


		if (order_tab >= 0) {
			openOrders(order_tab);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is kept across calls, so views are bound and loadData runs only on first
		// creation; later calls return the cached view without a redraw.
		if (rootView == null) {
			app = (BirdApplication) getActivity().getApplication();
			rootView = inflater.inflate(R.layout.fg_my, container, false);

			order1Layout = rootView.findViewById(R.id.my_lyo_order1);
			order2Layout = rootView.findViewById(R.id.my_lyo_order2);
			order3Layout = rootView.findViewById(R.id.my_lyo_order3);
			order4Layout = rootView.findViewById(R.id.my_lyo_order4);
			order1Layout.setOnClickListener(this);
			order2Layout.setOnClickListener(this);
			order3Layout.setOnClickListener(this);
			order4Layout.setOnClickListener(this);

			loginLayout = rootView.findViewById(R.id.my_lyo_login);
			loginLayout.setOnClickListener(this);
			userInfoLayout = rootView.findViewById(R.id.my_lyo_userinfo);
			headImage = rootView.findViewById(R.id.my_img_headimg);
			headImage.setOnClickListener(this);

			addressLayout = rootView.findViewById(R.id.my_lyo_item_address);
			addressLayout.setOnClickListener(this);

			couponLayout = rootView.findViewById(R.id.my_lyo_item_coupon);
			couponLayout.setOnClickListener(this);

			luckyLayout = rootView.findViewById(R.id.my_lyo_item_lucky);
			luckyLayout.setOnClickListener(this);

			suggestLayout = rootView.findViewById(R.id.my_lyo_item_suggest);
			suggestLayout.setOnClickListener(this);

			cookeryLayout = rootView.findViewById(R.id.my_lyo_item_cookery);
			cookeryLayout.setOnClickListener(this);

			distribLayout = rootView.findViewById(R.id.my_lyo_item_distrib);
			distribLayout.setOnClickListener(this);

			cooperationLayout = rootView.findViewById(R.id.my_lyo_item_cooperation);
			cooperationLayout.setOnClickListener(this);

			landlordLayout = rootView.findViewById(R.id.my_lyo_item_landlord);
			landlordLayout.setOnClickListener(this);

			order1Layout.setOnClickListener(this);
			order2Layout.setOnClickListener(this);
			order3Layout.setOnClickListener(this);
			order4Layout.setOnClickListener(this);

			aboutLayout = rootView.findViewById(R.id.my_lyo_about);
			aboutLayout.setOnClickListener(this);
			logoutLayout = rootView.findViewById(R.id.my_lyo_logout);
			logoutLayout.setOnClickListener(this);
			versionText = rootView.findViewById(R.id.my_txv_version);
			userNameText = rootView.findViewById(R.id.my_txv_user_name);
			regionLayout = rootView.findViewById(R.id.my_lyo_region);
			regionLayout.setOnClickListener(this);
			versionText.setText("1.0.0");

			regionNameText = rootView.findViewById(R.id.my_txv_region_name);
			userPhoneText = rootView.findViewById(R.id.my_txv_user_pone);
			// Called last, once every view loadData touches is bound.
			loadData();
		}
		return rootView;
	}

	/**
	 * Opens the orders screen with order_tab (0–3) as the "type" extra, only when a user is logged
	 * in.
	 */
	public final void openOrders(int order_tab) {
		if (checkLogin()) {
			Intent intent = new Intent(getActivity().getApplicationContext(), OrderActivity.class);
			intent.putExtra("type", order_tab);
			startActivity(intent);
		}
	}

	// 未登录时打开登录页
	public final boolean checkLogin() {
		if (app.user == null) {
			Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
			// The login result returns under 1031, which onActivityResult leaves alone.
			startActivityForResult(i, 1031);
			// false tells callers to skip their own action.
			return false;
		}
		return true;
	}
}
