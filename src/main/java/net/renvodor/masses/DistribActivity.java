/*
 * Runs a screen for a user's distribution earnings, with a paged history list, a coupon exchange
 * popup, a rules web page, a QR code popup and a share action. onCreate binds the views and starts
 * a region data fetch through DistribDataCallback. Further pages come from scroll messages
 * reaching messageHandler, which raise page and call loadHistory. loadHistory and exchangeCoupon
 * post to the server and, on an empty answer, call themselves again with a raised retry count. The
 * loading flag and the page counter are shared by the scroll handler and both requests, and
 * refreshList is the one path that switches between the list and the empty view and feeds the
 * adapter.
 */
package net.renvodor.masses;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DistribExchangeListener;
import app.ui.DistribDataCallback;
import app.ui.adapter.AmountAdapter;
import app.data.ApiResponse;
import app.data.ScrollEvent;
import app.data.Transaction;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.CouponExchangePopup;
import app.popup.PhotoPopup;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistribActivity extends BaseActivity implements View.OnClickListener
{
	public LinearLayout navigateBarLayout;
	public RelativeLayout naviBackLayout;

	public TextView moneyUnitText;
	public TextView moneyDecimalText;

	public TextView cashoutText;
	public TextView countText;

	public BirdListView historyList;
	public LinearLayout noDataLayout;

	public LinearLayout couponLayout;
	public LinearLayout rulerLayout;
	public LinearLayout qrcodeLayout;
	public PhotoPopup qrCodeDialog;

	public TextView shareText;

	public AmountAdapter adapter;
	/**
	 * Rows gathered over every loaded page; each answer's rows are added here and the whole list
	 * is handed to refreshList.
	 */
	public LinkedList<Transaction> historyItems;

	/**
	 * Compared with 10000 to pick the cashout toast, and given to the coupon popup as its current
	 * amount.
	 */
	public int balance = 0;

	/**
	 * One-based page number sent as "page". The scroll handler raises it and a successful exchange
	 * sets it back to 1.
	 */
	public int page = 1;
	public int pageSize = 32;

	/**
	 * True while a history request is out. loadHistory returns at once while it is set, and the
	 * scroll handler does not page.
	 */
	public boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = ((BirdApplication) getApplication());

		// Clearing the translucent flag and letting the window draw its bar backgrounds makes the
		// transparent status bar color apply; the layout flags let content run under the status
		// bar.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		setContentView(R.layout.activity_distrib);

		navigateBarLayout = (LinearLayout) findViewById(R.id.distrib_lyo_navigatebar);
		naviBackLayout = (RelativeLayout) findViewById(R.id.distrib_rlyo_navi_back);
		naviBackLayout.setOnClickListener(this);
		app.applyItemLayout(navigateBarLayout, 0);

		noDataLayout = (LinearLayout) findViewById(R.id.distrib_lyo_nodata);
		couponLayout = (LinearLayout) findViewById(R.id.distrib_lyo_coupon);
		rulerLayout = (LinearLayout) findViewById(R.id.distrib_lyo_ruler);
		qrcodeLayout = (LinearLayout) findViewById(R.id.distrib_lyo_qrcode);
		couponLayout.setOnClickListener(this);
		rulerLayout.setOnClickListener(this);
		qrcodeLayout.setOnClickListener(this);

		moneyUnitText = (TextView) findViewById(R.id.distrib_tv_monney_uint);
		moneyDecimalText = (TextView) findViewById(R.id.distrib_tv_monney_decim);

		cashoutText = (TextView) findViewById(R.id.distrib_tv_cashout);
		countText = (TextView) findViewById(R.id.distrib_tv_count);

		shareText = (TextView) findViewById(R.id.distrib_tv_share);
		shareText.setOnClickListener(this);
		cashoutText.setOnClickListener(this);

		historyList = (BirdListView) findViewById(R.id.distrib_blv_history);
		historyList.viewId = R.id.category_lv_goods;
		// messageHandler handles messages whose what is 1003 and whose obj is a ScrollEvent, and
		// it is where loadHistory is called for later pages.
		historyList.handler = messageHandler;

		// exchangeCoupon repeats this same call after a successful exchange.
		app.fetchRegionYuanboDatas(this, 0, 0, 1, new DistribDataCallback(this));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back finishes the activity, then the default key handling still runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		// Reapplied on each focus gain, so the navigation bar is hidden again in sticky immersive
		// mode after a popup or another window has taken focus.
		if( hasFocus )
			{ getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ); }
	}

	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			int count;

			switch(message.what)
			{
				case 1003:
					ScrollEvent event = (ScrollEvent) message.obj;
					count = adapter != null ? adapter.getCount() : 0;
					// Pages only when the end is reached, no request is out and the last page came
					// back full. With pageSize 32 on page 1, a count of 32 moves to page 2, while
					// 20 means the data ran out and nothing loads.
					if(!event.reachedEnd || loading || count <= 0 || count < page * pageSize)
					{
						return;
					}
					page += 1;
					loadHistory(0);
					break;
			}
		}
	};

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.distrib_lyo_coupon:
				// Built once and kept, so later taps reuse the same popup and listener.
				if(couponPopup == null)
				{
					couponPopup = new CouponExchangePopup(this, new DistribExchangeListener(this));
				}
				// updateCountText() runs after the balance and count are set, so it sees the current values.
				couponPopup.showAtLocation(couponPopup.mRootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				couponPopup.mAmntCurrent = balance;
				couponPopup.mCouponCount = 1;
				couponPopup.updateCountText();
				break;

			case R.id.distrib_lyo_ruler:
				String rulerUrl = AppUtils.siteUrl("/distribution_ruler");
				String rulerTitle = getResources().getString(R.string.distrib_ruler);
				Intent distribIntent = new Intent(getApplicationContext(), WebviewActivity.class);
				distribIntent.putExtra("url", rulerUrl);
				distribIntent.putExtra("title", rulerTitle);
				startActivity(distribIntent);
				break;

			case R.id.distrib_lyo_qrcode:
				// The QR code and the share path both need the user id, so without a signed-in
				// user these open login instead.
				if(app.user == null)
				{
					goToLogin();
					return;
				}
				// For region 7 and user 42 this gives a path of
				// /wxacode?region_id=7&uid=42&width=1280&https= with an empty https value.
				String url = AppUtils.miniappUrl("/wxacode?region_id=" + app.region.id);
				url += "&uid=" + app.user.id + "&width=1280&https=";
				app.apiClient.getAsync(url, this, 0, new HttpUtils.ResultCallback()
				{
					@Override
					public void onResult(ApiResponse response)
					{
						Log.e("DistribActivity", "distrib_lyo_qrcode=" + response.body);

						// The first answer builds the popup from the body; later taps reuse it and
						// pass only the new body to showImage.
						if(qrCodeDialog != null)
							{ qrCodeDialog.showImage(response.body); }
						else
							{ qrCodeDialog = new PhotoPopup(DistribActivity.this, response.body); }
					}
				});
				break;

			case R.id.distrib_tv_share:
				if(app.user == null)
				{
					goToLogin();
					return;
				}
				final String title = app.region.shareTitle;
				// For user 42 in region 7 this yields share_data=42|7.
				final String sharePath = "/pages/index/index?share_data=" + app.user.id + "|" + app.region.id;
				Log.e("DistribActivity", sharePath + ",img=" + app.region.shareImageUrl);
				// The cover is loaded first because the share call takes a bitmap; if it does not
				// load, nothing is shared and a toast is shown instead.
				HttpUtils.getImage(app.region.shareImageUrl, new HttpUtils.BitmapCallback()
				{
					@Override
					public void onBitmapLoaded(Bitmap bitmap)
					{
						if(bitmap != null)
							{ app.shareMiniProgram(getApplicationContext(), sharePath, title, "", bitmap); }
						else
							{ showToastRes(R.string.distrib_share_cover_fail, Toast.LENGTH_LONG); }
					}
				});
				break;

			case R.id.distrib_tv_cashout:
				// A balance of 9999 shows distrib_exch_1000; 10000 or more shows
				// distrib_cash_tips.
				int id = balance < 10000 ? R.string.distrib_exch_1000 : R.string.distrib_cash_tips;
				showToastRes(id, Toast.LENGTH_LONG);
				break;

			case R.id.distrib_rlyo_navi_back:
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * Opens login without finishing this screen, so leaving login returns here.
	 */
	public final void goToLogin()
	{
		Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(loginIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
	{
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState)
	{
		super.onRestoreInstanceState(savedInstanceState, outPersistentState);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Static and given the activity, so the network callbacks can call it with the outer instance.
	 */
	public static void refreshList(DistribActivity activity, LinkedList<Transaction> items)
	{
		// A null or empty list hides the list and shows the no-data view; any rows show the list.
		activity.historyList.setVisibility(items != null && items.size() > 0 ? View.VISIBLE : View.GONE);
		activity.noDataLayout.setVisibility(items != null && items.size() > 0 ? View.GONE : View.VISIBLE);

		// The adapter never receives null: a null list becomes an empty one.
		items = items != null ? items : new LinkedList<Transaction>();
		// The first call creates the adapter and attaches it; later calls swap its items and
		// notify it, keeping the same adapter on the list.
		if(activity.adapter != null)
		{
			activity.adapter.items = items;
			activity.adapter.notifyDataSetChanged();
		}
		else
		{
			activity.adapter = new AmountAdapter(activity, items, R.layout.it_distrib);
			activity.historyList.setAdapter(activity.adapter);
		}
	}

	/**
	 * Loads the current page of the history into historyItems and shows it; retryCount is passed
	 * through to the client and grows with each retry after an empty answer.
	 */
	public void loadHistory(int retryCount)
	{
		final String url = AppUtils.miniappUrl("/user_yuanbo_datas");
		// A second call while a request is out is dropped, so one scroll cannot send the same page
		// twice.
		if(loading)
		{
			return;
		}
		loading = true;
		if(historyItems == null)
		{
			historyItems = new LinkedList<Transaction>();
		}
		// A load of page 1 (the first one, or the reload after an exchange) starts a new list, which
		// the adapter gets with its answer; later pages are added to it.
		if(page < 2 && historyItems.size() > 0)
		{
			historyItems = new LinkedList<Transaction>();
		}
		// loading is reset before going to login; otherwise every later call would stop at the
		// guard above.
		if(app.user == null)
		{
			loading = false;
			goToLogin();
			return;
		}
		try
		{
			JSONObject params = new JSONObject();
			params.put("region_id", this.app.region.id);
			params.put("uid", app.user.id);
			params.put("page", page);
			params.put("page_count", pageSize);
			params.put("types", 0);
			app.apiClient.postAsync(url, params, this, retryCount, new HttpUtils.ResultCallback()
			{
				@Override
				public void onResult(ApiResponse response)
				{
					// Cleared first, so the retry call below and later scroll loads get past the
					// guard.
					loading = false;
					if(response.body == null || response.body.isEmpty())
					{
						// An empty body with httpCode below 64 retries the same page with httpCode
						// plus one as the retry count; from 64 up it stops with an error toast and
						// the empty view.
						if(response.httpCode < 64)
						{
							showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
							loadHistory(++response.httpCode);
							return;
						}
						else
						{
							showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
							refreshList(DistribActivity.this, null);
							return;
						}
					}

					String[] typeNames = getResources().getStringArray(R.array.yuanbo_types);
					JSONArray datas = AppUtils.optJsonArray(response.json, "datas");
					// An empty datas array leaves historyItems as it was, so rows from earlier
					// pages stay on screen after the toast.
					if(datas == null || datas.length() < 1)
					{
						showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
					}
					else
					{
						String dateTimeFormat = getResources().getString(R.string.suggest_datetime);
						for(int i = 0; i < datas.length(); ++i)
						{
							// Each entry becomes a Transaction built with the localized type names
							// and date format.
							Transaction item = new Transaction(AppUtils.optJsonObjectAt(datas, i), typeNames, dateTimeFormat);
							historyItems.add(item);
						}
					}
					refreshList(DistribActivity.this, historyItems);
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Posts an exchange of count coupons of exchangeType for the signed-in user; retryCount is
	 * passed to the client and raised on each retry after an empty answer.
	 */
	public void exchangeCoupon(final int exchangeType, final int count, int retryCount)
	{
		final String url = AppUtils.miniappUrl("/user_exchange_coupon");
		if(app.user == null)
		{
			goToLogin();
			return;
		}
		try
		{
			JSONObject params = new JSONObject();
			params.put("region_id", this.app.region.id);
			params.put("uid", app.user.id);
			params.put("type", exchangeType);
			params.put("count", count);
			app.apiClient.postAsync(url, params, this, retryCount, new HttpUtils.ResultCallback()
			{
				@Override
				public void onResult(ApiResponse response)
				{
					loading = false;
					// Empty answers retry as in loadHistory, passing httpCode plus one; from 64 up
					// the exchange stops with an error toast and nothing is reloaded.
					if(response.body == null || response.body.isEmpty())
					{
						if(response.httpCode < 64)
						{
							showToastRes(R.string.server_try_again, Toast.LENGTH_SHORT);
							exchangeCoupon(exchangeType, count, ++response.httpCode);
							return;
						}
						else
						{
							showToastRes(R.string.server_data_error, Toast.LENGTH_LONG);
							return;
						}
					}
					Log.e("DistribActivity", "ret_data=" + response.body);

					showToastRes(R.string.distrib_exch_ok, Toast.LENGTH_LONG);
					// On success, reruns the same fetch onCreate starts, the history from its first page.
					page = 1;
					app.fetchRegionYuanboDatas(DistribActivity.this, 0, 0, 1, new DistribDataCallback(DistribActivity.this));
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Built on the first coupon tap and kept, so its state lasts across taps.
	 */
	public CouponExchangePopup couponPopup;
}
