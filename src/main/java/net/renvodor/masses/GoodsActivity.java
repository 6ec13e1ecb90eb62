/*
 * Shows a product detail screen for a Goods passed in the launching Intent under "goods". onCreate
 * binds the views, fills the banner and price header, and starts a chain of requests: loadGoods
 * fills the description and effect text and then calls loadGradeDatas, which builds the grade list
 * and hands it to showGrades. showGrades draws the grade chips, then calls selectGrade and
 * loadCookerys. selectGrade stores the chosen grade in selectedGrade, which the add-to-cart and
 * buy-now buttons read, so those buttons do nothing until grades have loaded. Failures in the
 * goods or grade requests close the screen through showErrorAndFinish, which sets no result.
 */
package net.renvodor.masses;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youth.banner.Banner;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.util.BannerUtils;

import app.ui.GoodsActivityListener;
import app.ui.GoodsIndexListener;
import app.ui.GoodsItemClickListener;
import app.ui.GoodsSelectListener;
import app.ui.ShareBitmapCallback;
import app.data.ApiResponse;
import app.data.Cookery;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Picture;
import app.data.Service;
import app.data.Sku;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.BuyPopWindow;
import app.ui.adapter.BannerImageAdapter;
import app.ui.adapter.ClickableAdapter;
import app.ui.adapter.GiftAdapter;
import app.ui.adapter.ServiceAdapter;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdHScrollView;
import net.renvodor.masses.widget.BirdImageView;
import net.renvodor.masses.widget.BirdListView;
import net.renvodor.masses.widget.WarpLinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsActivity extends BaseActivity implements View.OnClickListener, com.youth.banner.listener.OnPageChangeListener
{
	public LinearLayout lyoTopBar; // top bar

	public RelativeLayout rlyoNaviBack; // go back

	public LinearLayout lyoShopcart; // shopcart

	public WarpLinearLayout gradeLayout; // goods grade selector
	public TextView tvGoodsName; // goods title
	public TextView tvPriceUnit;
	public TextView tvPriceDecim;
	public TextView tvUnit;

	public LinearLayout lyoGifts;
	public LinearLayout lyoProcesses;
	public LinearLayout lyoCookerys;
	public LinearLayout lyoService;
	public LinearLayout lyoShare;
	public LinearLayout lyoInfo;
	public LinearLayout lyoEffect;
	public TextView tvEffect;

	public BirdHScrollView hsvCookerys; // horizontal scroller of cookerys
	public GridView gvCookerys; // cookerys
	public TextView tvContent; // goods content
	public BirdListView blvGifts; // gifts
	public BirdListView blvProcesses; // processes

	public LinearLayout lyoGt; // goods 小标签
	public TextView tvGtName1; // goods 小标签二
	public TextView tvGtName; // goods 小标签名字
	public TextView tvGtNote; // goods 小标签注释

	public TextView tvTopName; // goods title in top bar
	public Banner banner;
	public TextView tvLabel; // goods label
	public TextView tvLabelMark; // goods label mark
	public TextView tvShopcartAdd;

	public TextView tvBuyNow;

	public BirdImageView imgState; // out of stock sign

	/**
	 * Index of the grade chip shown as selected; -1 means none. The chip click listener compares
	 * against it to ignore taps on the chip already selected.
	 */
	public int selectedGradeIndex = -1;
	/**
	 * Stays null until selectGrade runs after the grade request succeeds; the cart and buy-now
	 * click handlers check it before use.
	 */
	public Goods selectedGrade = null;
	/**
	 * Sized by showGrades from its size argument; chip index i and view id i both refer to entry i
	 * here.
	 */
	public Goods[] grades = null;

	/**
	 * The adapters are created on first use and then reused by swapping their items and calling
	 * notifyDataSetChanged.
	 */
	public ClickableAdapter cookeryAdapter;
	public BannerImageAdapter bannerAdapter;
	public GiftAdapter giftAdapter;
	public ServiceAdapter processeAdapter;
	public Goods goods;

	/**
	 * Created lazily on the first add-to-cart tap and reused for later taps.
	 */
	public BuyPopWindow buyPopup;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (BirdApplication)getApplication();

		// Lets the layout extend under a transparent status bar, so the banner image reaches the
		// top edge of the screen.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		setContentView(R.layout.activity_goods);

		lyoInfo = (LinearLayout)findViewById(R.id.goods_lyo_info);
		tvContent = (TextView) findViewById(R.id.goods_tv_content);
		lyoEffect = (LinearLayout)findViewById(R.id.goods_lyo_effect);
		tvEffect = (TextView) findViewById(R.id.goods_tv_effect);
		rlyoNaviBack = (RelativeLayout) findViewById(R.id.goods_rlyo_navi_back);
		lyoTopBar = (LinearLayout)findViewById(R.id.goods_lyo_top_bar);
		lyoShopcart = (LinearLayout)findViewById(R.id.goods_lyo_shopcart);
		lyoShopcart.setOnClickListener(this);
		gradeLayout = (WarpLinearLayout) findViewById(R.id.goods_wlyo_grades);
		lyoService = (LinearLayout)findViewById(R.id.goods_lyo_service);
		lyoService.setOnClickListener(this);
		tvBuyNow = (TextView)findViewById(R.id.goods_tv_buy_now);
		tvBuyNow.setOnClickListener(this);
		lyoCookerys = (LinearLayout)findViewById(R.id.goods_lyo_cookerys);
		hsvCookerys = (BirdHScrollView)findViewById(R.id.goods_hsv_cookerys);
		gvCookerys = (GridView)findViewById(R.id.goods_gv_cookerys);
		lyoGifts = (LinearLayout)findViewById(R.id.goods_lyo_gifts);
		lyoProcesses = (LinearLayout)findViewById(R.id.goods_lyo_processes);
		lyoShare = (LinearLayout)findViewById(R.id.goods_lyo_share);
		lyoShare.setOnClickListener(this);

		blvGifts = (BirdListView)findViewById(R.id.goods_blv_gifts);
		blvProcesses = (BirdListView)findViewById(R.id.goods_blv_processes);
		tvGoodsName = (TextView) findViewById(R.id.goods_tv_name);
		tvTopName = (TextView) findViewById(R.id.goods_tv_top_name);
		tvPriceUnit = (TextView) findViewById(R.id.goods_price_uint);
		tvPriceDecim = (TextView) findViewById(R.id.goods_price_decim);
		tvUnit = (TextView) findViewById(R.id.goods_unit);
		tvLabel = (TextView) findViewById(R.id.goods_tv_label);
		tvLabelMark = (TextView) findViewById(R.id.goods_tv_label_mark);
		lyoGt = (LinearLayout)findViewById(R.id.goods_lyo_gt);
		tvGtName1 = (TextView) findViewById(R.id.goods_tv_gt_name1);
		tvGtName = (TextView) findViewById(R.id.goods_tv_gt_name);
		tvGtNote = (TextView) findViewById(R.id.goods_tv_gt_note);
		tvShopcartAdd = (TextView)findViewById(R.id.goods_tv_shopcart_add);
		tvShopcartAdd.setOnClickListener(this);
		imgState = (BirdImageView)findViewById(R.id.goods_img_state);

		goods = (Goods)getIntent().getSerializableExtra("goods");

		lyoInfo.setOnClickListener(this);
		rlyoNaviBack.setOnClickListener(this);

		banner = (Banner)findViewById(R.id.goods_banner);

		banner.setAdapter(new BannerImageAdapter(null));
		banner.setIndicator(new RoundLinesIndicator(this));
		banner.setIndicatorSelectedWidth((int) BannerUtils.dp2px(10));
		// Auto-advances the banner every 8000 milliseconds.
		banner.setDelayTime(8000);
		banner.addOnPageChangeListener(this);

		bannerAdapter = new BannerImageAdapter(Picture.fromFileNames(goods.images));
		banner.setAdapter(bannerAdapter);

		DisplayMetrics dm = app.displayMetrics;

		// The banner height is set to the screen width, so the image area is square (1080 px wide
		// gives 1080 px tall). The top bar then gets a negative top margin of screen height plus
		// app.headerHeight, which pulls it up so it overlays the banner. Both changes are skipped
		// when the banner has no layout params.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) banner.getLayoutParams();
		if (lp != null)
		{
			lp.height = dm.widthPixels;
			banner.setLayoutParams(lp);

			lp = (LinearLayout.LayoutParams) lyoTopBar.getLayoutParams();
			lp.setMargins(0, - (dm.heightPixels + app.headerHeight), 0, 0);
			lyoTopBar.setLayoutParams(lp);
		}

		if (goods != null)
		{
			tvGoodsName.setText(goods.name);
			tvTopName.setText(goods.name);
			tvUnit.setText("/" + goods.unitName);
			// Price is an integer divided by 100 with integer division, so a price of 1299 shows
			// "12" here; the fractional text comes from getPriceText.
			tvPriceUnit.setText(String.valueOf(goods.price / 100));
			tvPriceDecim.setText(goods.getPriceText());
		}

		// The tapped position i is used directly as the index into grades. Every chip in every
		// line is repainted gray before the tapped one is highlighted, so exactly one chip looks
		// selected.
		gradeLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				if (selectedGradeIndex == i) // same
				{
					return;
				}

				// reset every grade item to the unselected look
				WarpLinearLayout layout = gradeLayout;
				int color = getResources().getColor(R.color.cr_gray);
				for (int n = 0; n < layout.lines.size(); n++)
				{
					WarpLinearLayout.Line line = layout.lines.get(n);
					for (int k = 0; k < line.views.size(); k++)
					{
						View child = line.views.get(k);
						if (child != null)
						{
							TextView tv = (TextView) child;
							tv.setBackgroundResource(R.drawable.bg_border_gray_round);
							tv.setTextColor(color);
						}
					}
				}

				selectGrade((TextView)view, i);
			}
		});

		// Starts the request chain with a retry count of 0; the grade chips appear only after
		// loadGoods and then loadGradeDatas succeed.
		loadGoods(goods.id, 0);

		int w = dm.widthPixels;
		lp = (LinearLayout.LayoutParams) lyoGt.getLayoutParams();
		// w is the screen width minus 24dp. The top margin of -w lifts the tag box up over the
		// banner, and the bottom margin of w - 84dp gives most of that space back. At 1080 px and
		// density 3: w = 1008, top margin -1008, bottom margin 756.
		w = (int)(w - 24 * dm.density);
		lp.setMargins(0, - w, 0, (int)(w - 84 * dm.density));
		lyoGt.setLayoutParams(lp);

		if (tvGtName1 != null)
		{
			lp = (LinearLayout.LayoutParams) tvGtName1.getLayoutParams();
			w = (int)(dm.widthPixels - 24 * dm.density);
			// The same lift for the small tag, using 54dp instead: at 1080 px and density 3 the
			// bottom margin is 1008 - 162 = 846.
			lp.setMargins(0, - w, 0, (int)(w - 54 * dm.density));
			tvGtName1.setLayoutParams(lp);
		}

		// goodsType picks the freshness tag. A value of 5 or more fills the large box from
		// app.freshnessTypes, with the deep ice color from 7 up. Values 1 to 4 show only the small
		// bordered tag: yellow for 1, cherry for 3, green for 2 and 4. A value of 0 or less hides
		// both tags.
		int goodsType = goods.goodsType;

		if (goodsType >= 5)
		{
			int color = getResources().getColor(goods.goodsType < 7 ? R.color.cr_ice : R.color.cr_ice_deep);
			lyoGt.setBackgroundColor(color);
			tvGtName.setText(app.freshnessTypes[goods.goodsType].name);
			tvGtNote.setText(app.freshnessTypes[goods.goodsType].note);
			tvGtNote.setTextColor(color);
			lyoGt.setVisibility(View.VISIBLE);
		}
		else if (goodsType >= 1)
		{
			int color = getResources().getColor(R.color.cr_green);
			int bgRes = R.drawable.bg_border_green_square;

			if (goodsType == 1)
			{
				color = getResources().getColor(R.color.cr_yellow);
				bgRes = R.drawable.bg_border_yellow_square;
			}
			else if (goodsType == 3)
			{
				color = getResources().getColor(R.color.cr_cherry);
				bgRes = R.drawable.bg_border_cherry_square;
			}

			tvGtName1.setBackgroundResource(bgRes);
			tvGtName1.setText(app.freshnessTypes[goods.goodsType].name);
			tvGtName1.setTextColor(color);
			lyoGt.setVisibility(View.GONE);
			tvGtName1.setVisibility(View.VISIBLE);
			// The early return keeps the small tag visible; the hide call at the end of the method
			// runs only for the other two branches.
			return;
		}
		else
		{
			lyoGt.setVisibility(View.GONE);
		}

		tvGtName1.setVisibility(View.GONE);
	}

	/**
	 * Copies grades in order until the first null entry, so size must be at least the count of
	 * non-null grades before that null. Each grade gets the processes and gifts bound to it, and
	 * one chip is added per grade. Only chip 0 is drawn selected, matching the later
	 * selectGrade(null, 0), which restyles nothing because its view argument is null. The cookery
	 * section is hidden until loadCookerys finds items.
	 */
	public void showGrades(final int size, Goods []grades, Sku []gifts, Service []processes)
	{
		this.grades = new Goods[size];
		final DisplayMetrics dm = app.displayMetrics;
		float density = dm.density;
		int paddingV, paddingH;

		paddingV = (int)(8 * density);
		paddingH = (int)(16 * density);

		int i = 0;

		// Cleared here; selectGrade sets it again when at least one grade was added.
		selectedGradeIndex = -1;

		for (Goods grade : grades)
		{
			if (grade == null)
			{
				break;
			}

			this.grades[i] = grade;
			// bindDiscounts and bindSkus attach the service and gift data to each grade;
			// selectGrade later reads these lists as discounts and skus.
			this.grades[i].bindDiscounts(processes);
			this.grades[i].bindSkus(gifts);

			TextView tv = new TextView(this);
			tv.setText(this.grades[i].origin);
			tv.setPadding(paddingH, paddingV, paddingH, paddingV);
			tv.setId(i);

			if (i < 1) // first selected
			{
				tv.setSelected(true);
				tv.setBackgroundResource(R.drawable.bg_solid_green_round);
				tv.setTextColor(getResources().getColor(R.color.cr_white));
			}
			else
			{
				tv.setSelected(false);
				tv.setBackgroundResource(R.drawable.bg_border_gray_round);
				tv.setTextColor(getResources().getColor(R.color.cr_gray));
			}

			gradeLayout.addView(tv);
			i ++;
		}

		lyoCookerys.setVisibility(View.GONE);

		if (i > 0)
		{
			selectGrade(null, 0);
			// Cookeries are loaded for the first grade only; choosing another chip does not reload
			// them.
			loadCookerys(grades[0].id, 0);
		}
	}

	/**
	 * Needs grades filled by showGrades and i within its bounds. It records the index, highlights
	 * the given chip when one is passed, and returns early if the entry is null. Otherwise it
	 * refreshes the out-of-stock sign, the gift list, the process list and the label for the
	 * chosen grade.
	 */
	public final void selectGrade(TextView selectedTv, int i)
	{
		this.selectedGradeIndex = i;

		if (selectedTv != null)
		{
			selectedTv.setSelected(true);
			selectedTv.setBackgroundResource(R.drawable.bg_solid_green_round);
			selectedTv.setTextColor(getResources().getColor(R.color.cr_white));
		}

		selectedGrade = grades[i];
		if (selectedGrade == null)
		{
			return;
		}

		Log.e("GoodsActivity", "setGradeItem=" + selectedGrade.stock);

		// A stock of zero or below shows the out-of-stock sign; the add-to-cart handler uses the
		// same test.
		imgState.setVisibility(selectedGrade.stock <= 0 ? View.VISIBLE : View.GONE);

		// =======================================================
		boolean has;

		final DisplayMetrics dm = app.displayMetrics;

		final LinkedList<Sku> gifts = selectedGrade.skus;
		if (gifts != null && gifts.size() >= 1)
		{
			lyoGifts.setVisibility(View.VISIBLE);

			if (giftAdapter != null)
			{
				giftAdapter.items = gifts;
				giftAdapter.notifyDataSetChanged();
			}
			else
			{
				giftAdapter = new GiftAdapter(this, gifts, R.layout.it_gift, new GoodsActivityListener(this));
				blvGifts.setAdapter(giftAdapter);
			}

			ViewGroup.LayoutParams lp = blvGifts.getLayoutParams();

			if (lp != null)
			{
				// The list is sized to 70dp per row so every row shows inside the outer scroll;
				// for example 3 gifts at density 3 gives 630 px.
				lp.height = (int)(dm.density * gifts.size() * 70);
				blvGifts.setLayoutParams(lp);
			}
		}
		else
		{
			lyoGifts.setVisibility(View.GONE);
		}

		// =======================================================

		final LinkedList<Service> processes = selectedGrade.discounts;
		if (processes != null && processes.size() >= 1)
		{
			lyoProcesses.setVisibility(View.VISIBLE);

			if (processeAdapter != null)
			{
				processeAdapter.items = processes;
				processeAdapter.notifyDataSetChanged();
			}
			else
			{
				processeAdapter = new ServiceAdapter(this, processes, R.layout.it_processe, new GoodsSelectListener(this));
				blvProcesses.setAdapter(processeAdapter);
			}

			ViewGroup.LayoutParams lp = blvProcesses.getLayoutParams();

			if (lp != null)
			{
				// Same 70dp-per-row sizing as the gift list.
				lp.height = (int)(dm.density * processes.size() * 70);
				blvProcesses.setLayoutParams(lp);
			}
		}
		else
		{
			lyoProcesses.setVisibility(View.GONE);
		}

		// =======================================================

		has = selectedGrade.goodsLabel >= 1;
		// Shown when goodsLabel is 1 or more. That value indexes AppUtils.TAG_LABELS; the first
		// character of the entry goes to the mark and the second to the label, so an entry needs
		// at least two characters.
		tvLabel.setVisibility(has ? View.VISIBLE : View.GONE);
		tvLabelMark.setVisibility(has ? View.VISIBLE : View.GONE);

		if (has)
		{
			tvLabelMark.setText(AppUtils.TAG_LABELS[selectedGrade.goodsLabel].substring(0, 1));
			tvLabel.setText(AppUtils.TAG_LABELS[selectedGrade.goodsLabel].substring(1, 2));
		}
	}

	/**
	 * Requests the first page of six cookeries for the goods id. If "datas" is missing or empty
	 * the callback returns and the section stays hidden. An empty response body is retried by
	 * calling this method again with the incremented response.httpCode, while that value is below
	 * 3; after that nothing more is shown.
	 */
	public void loadCookerys(final int id, final int repeat)
	{
		String url = AppUtils.cdnUrl("/cookery/cookery_datas");

		try
		{
			final JSONObject data = new JSONObject();
			data.put("goods_id", id);
			data.put("page", 1);
			data.put("page_count", 6);

			Log.e("GoodsActivity", "getCdnCookerys param=" + data.toString());

			app.apiClient.postAsync(url, data, this, repeat, new HttpUtils.ResultCallback()
			{
				@Override
				public void onResult(ApiResponse response)
				{
					if (response.body != null && !response.body.isEmpty())
					{
						JSONArray js =  AppUtils.optJsonArray(response.json, "datas");
						if (js == null || js.length() < 1)
						{
							return;
						}

						JSONObject jo;
						LinkedList<Cookery> cookerys = new LinkedList<Cookery>();
						for (int i=0; i<js.length(); i++)
						{
							jo = AppUtils.optJsonObjectAt(js, i);
							cookerys.add(new Cookery(jo));
						}

						if (cookerys.size() < 1)
						{
							lyoCookerys.setVisibility(View.GONE);
							return;
						}

						lyoCookerys.setVisibility(View.VISIBLE);

						DisplayMetrics dm = app.displayMetrics;

						ViewGroup.LayoutParams lp = gvCookerys.getLayoutParams();

						// Each column is a quarter of the screen width minus 30dp, but never less
						// than 96dp. The grid is one row with one column per cookery, at least as
						// wide as the screen, so hsvCookerys scrolls it. At 1080 px and density 3:
						// (1080 - 90) / 4 = 247, which is below 288, so columns are 288 with a 15
						// px gap; 6 items give 303 * 6 = 1818 px.
						int w = (int)(dm.widthPixels - 30 * dm.density) / 4;
						int singleW = (w < 96 * dm.density ? (int)(96 * dm.density) : w);

						int margin = (int)(5 * dm.density);
						w = singleW + margin;
						int totalW = w * cookerys.size();

						if (lp != null)
						{
							lp.width = (totalW < dm.widthPixels ? dm.widthPixels : totalW);
							gvCookerys.setLayoutParams(lp);
							gvCookerys.setColumnWidth(singleW);
							gvCookerys.setVerticalSpacing(0);
							gvCookerys.setHorizontalSpacing(margin);
							gvCookerys.setStretchMode(GridView.NO_STRETCH);
							gvCookerys.setNumColumns(cookerys.size());
						}

						if (cookeryAdapter != null)
						{
							cookeryAdapter.items = cookerys;
							cookeryAdapter.notifyDataSetChanged();
						}
						else
						{
							cookeryAdapter = new ClickableAdapter(GoodsActivity.this,
									cookerys, R.layout.it_cookery, new GoodsIndexListener(GoodsActivity.this));

							gvCookerys.setAdapter(cookeryAdapter);
							// The item click listener is attached only when the adapter is first
							// created; later loads only replace the items.
							gvCookerys.setOnItemClickListener(new GoodsItemClickListener(GoodsActivity.this, GoodsActivity.this));
						}
					}
					else
					{
						if (response.httpCode < 3)
						{
							loadCookerys(id, ++response.httpCode);
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posts the goods id. A missing "data" object closes the screen with the no-grade message.
	 * Otherwise it fills the content and effect text with HTML stripped and then calls
	 * loadGradeDatas with a fresh retry count. An empty body retries while response.httpCode is
	 * below 3, and after that closes the screen with a data error.
	 */
	public void loadGoods(final int id, final int repeat)
	{
		String url = AppUtils.cdnUrl("/goods/goods_data");

		try
		{
			final JSONObject data = new JSONObject();
			data.put("goods_id", id);

			app.apiClient.postAsync(url, data, this, repeat, new HttpUtils.ResultCallback()
			{
				@Override
				public void onResult(ApiResponse response)
				{
					if (response.body != null && !response.body.isEmpty())
					{
						JSONObject jo = AppUtils.optJsonObject(response.json, "data");
						if (jo == null)
						{
							showErrorAndFinish(R.string.goods_no_grade);
							return;
						}

						final String content = AppUtils.optString(jo, "content");
						final String effect = AppUtils.optString(jo, "effect");

						// Hidden first so that a response without an effect, or with the literal
						// text "null", leaves the section hidden.
						lyoEffect.setVisibility(View.GONE);

						if (effect != null && effect.length() > 0 && effect.equals("null") == false)
						{
							lyoEffect.setVisibility(View.VISIBLE);
							final String note = HttpUtils.stripHtml(effect);
							tvEffect.setText(note);
						}

						if (content != null && content.length() > 0)
						{
							final String note = HttpUtils.stripHtml(content);
							tvContent.setText(note);
						}

						loadGradeDatas(id, 0);
						return;
					}
					else
					{
						if (response.httpCode < 3)
						{
							loadGoods(id, ++response.httpCode);
						}
						else
						{
							showErrorAndFinish(R.string.server_data_error);
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posts the region id and a one-element ids array. The flag_gift and flag_processe flags ask
	 * for gift and process data alongside the grades. Empty bodies retry the same way as in
	 * loadGoods.
	 */
	public void loadGradeDatas(final int id, final int repeat)
	{
		String url = AppUtils.regionUrl("/goods_grade_datas");

		try
		{
			JSONObject data = new JSONObject();
			data.put("region_id", app.region.id);
			data.put("flag", 0);

			JSONArray ids = new JSONArray();
			ids.put(id);
			data.put("ids", ids);
			data.put("flag_gift", 1);
			data.put("flag_processe", 1);

			// Keeps a reference to the activity, because inside the anonymous callback this refers
			// to the callback; fetchGoodsData receives the activity.
			final GoodsActivity self = this;

			app.apiClient.postAsync(url, data, this, repeat, new HttpUtils.ResultCallback()
			{
				@Override
				public void onResult(ApiResponse response)
				{
					if (response.body != null && !response.body.isEmpty())
					{
						JSONArray datas =  AppUtils.optJsonArray(response.json, "datas");
						final JSONArray giftDatas =  AppUtils.optJsonArray(response.json, "gift_datas");
						JSONArray processesDatas =  AppUtils.optJsonArray(response.json,"processe_datas");

						Log.e("GoodsActivity", "gift_datas=" + giftDatas);

						if (datas == null || datas.length() < 1)
						{
							showErrorAndFinish(R.string.goods_no_grade);
							return;
						}

						int gradeCount = 0;

						Goods grade;
						GoodsSummary goodsSummary;
						final Goods [] tmpGrades = new Goods[datas.length()];
						JSONObject jd;
						int goodsId;

						// A grade is kept only if app has a summary for its goods_id and its flag
						// is not positive. Kept grades are packed at the front of tmpGrades,
						// leaving trailing nulls. Example: four entries where the second is
						// flagged give [a, c, d, null] with gradeCount 3, and showGrades stops at
						// that null.
						for (int i = 0; i < datas.length(); i ++)
						{
							jd = AppUtils.optJsonObjectAt(datas, i);

							goodsId = AppUtils.optInt(jd, "goods_id");

							goodsSummary = app.findGoodsSummary(goodsId);

							if (goodsSummary != null)
							{
								grade = new Goods(app.goodsUnits, goodsSummary, jd, goodsId, 0, 0, 0);

								if (grade.flag > 0)
									continue;

								tmpGrades[gradeCount] = grade;
								++ gradeCount;
							}
							else
							{
								Log.e("GoodsActivity", "!!!!!!!!grade cdn error, goods_id=" + goodsId);
							}
						}

						if (gradeCount <= 0)
						{
							showErrorAndFinish(R.string.goods_no_grade);
							return;
						}

						final int finalSize = gradeCount;
						// Processes are built from processe_datas whether or not gift data is
						// present.
						final Service processes[] = app.buildProcesseGoods(processesDatas, false);

						if (giftDatas != null && giftDatas.length() > 0)
						{
							// When fetchGoodsData returns a value below 1, the gifts are built and
							// the grades shown at once; otherwise showing the grades waits for its
							// callback. Both paths build the gifts from the same giftDatas.
							if (1 > app.fetchGoodsData(1, giftDatas, null, 0, new AppUtils.ResultCallback() {

								@Override
								public void onResult(int code, JSONArray js, JSONObject ext)
								{
									Sku [] gifts = app.buildGifts(giftDatas);
									showGrades(finalSize, tmpGrades, gifts, processes);
								}
							}, "gift_id", self))
							{
								Sku [] gifts = app.buildGifts(giftDatas);
								showGrades(finalSize, tmpGrades, gifts, processes);
							}
						}
						else
						{
							// Without gift data the grades are shown with a null gifts array.
							showGrades(finalSize, tmpGrades, null, processes);
						}

						return;
					}
					else
					{
						if (response.httpCode < 3)
						{
							loadGradeDatas(id, ++response.httpCode);
						}
						else
						{
							showErrorAndFinish(R.string.server_data_error);
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the clicked view id. Each action except going back needs a logged-in app.user
	 * and otherwise opens the login screen.
	 */
	@Override
	public void onClick(View view)
	{
        Intent intent;

		switch (view.getId())
		{
			case R.id.goods_lyo_shopcart://购物车
				if (app.user != null)
				{
					// Closes with result 1 and no goods attached.
					finishWithResult(1, false);
				}
				else
				{
					goLogin();
				}

				break;

			case R.id.goods_lyo_service://客服
				if (app.user != null)
				{
					intent = new Intent(getApplicationContext(), ChatActivity.class);

					Bundle bundle = new Bundle();
					// The chat screen receives the whole goods object under "goods_data".
					bundle.putSerializable("goods_data", goods);
					intent.putExtras(bundle);

					startActivity(intent);
				}
				else
				{
					goLogin();
				}

				break;

			case R.id.goods_lyo_share://分享
				if (app.user == null)
				{
					goLogin();
					break;
				}

				// Replaces the {{n}}, {{o}}, {{m}} and {{u}} placeholders in the share title with
				// name, origin, formatted price and unit. The share path carries the region id,
				// position, group id and user id, joined with "|". The first image in goods.images
				// is fetched as the share picture, so it must exist.
				String info = getResources().getString(R.string.goods_share_title)
						.replace("{{n}}", goods.name)
						.replace("{{o}}", goods.origin)
						.replace("{{m}}", AppUtils.formatPrice(goods.price))
						.replace("{{u}}", goods.unitName);

				final String params = "/pages/index/goods/goods" + "?share_data=" + app.region.id
						+ "|" + goods.position + "|" + goods.groupId + "|" + app.user.id;

				Log.e("GoodsActivity", params + ",cover=" + goods.images[0]);

				app.apiClient.getImage(goods.images[0], new ShareBitmapCallback(this, params, info));

				break;

			case R.id.goods_tv_shopcart_add://添加购物车
				if (app.user == null)
				{
					goLogin();
					break;
				}

				// Until the grades have loaded there is nothing to add.
				if (selectedGrade == null)
				{
					break;
				}

				if (selectedGrade.stock <= 0)
				{
					// Out-of-stock grades show a toast and never open the popup.
					showToastRes(R.string.goods_empty, Toast.LENGTH_SHORT);
					return;
				}

				if (buyPopup == null)
					buyPopup = new BuyPopWindow(this);

				buyPopup.showAtLocation(buyPopup.contentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				buyPopup.app = app;
				// The popup starts at the grade's minimum sale quantity. refresh runs after
				// goods is assigned so the popup reads the new grade.
				buyPopup.quantity = selectedGrade.saleMin;
				buyPopup.goods = selectedGrade;
				// The per-piece view is shown only for grades whose categoryType is 0 or less.
				buyPopup.apieceView.setVisibility(selectedGrade.categoryType > 0 ? View.GONE : View.VISIBLE);
				buyPopup.refresh(buyPopup.quantity);

				break;

			case R.id.goods_tv_buy_now: // 立刻购买
				if (app.user == null)
				{
					goLogin();
					break;
				}

				if (selectedGrade == null)
				{
					break;
				}

				// Buy now adds the minimum sale quantity and finishes only in the callback,
				// returning result 1 with the selected grade attached; a failed add stays here.
				app.addToCart(selectedGrade, selectedGrade.saleMin, new AppUtils.ResultCallback()
				{
					@Override
					public void onResult(int code, JSONArray js, JSONObject ext)
					{
						if (code != 0)
						{
							showToastRes(R.string.shopcart_data_error, Toast.LENGTH_SHORT);
							return;
						}
						// The static helper lets the anonymous callback finish the outer activity,
						// with result 1 and the selected grade attached.
						finishWith(GoodsActivity.this, 1, true);
					}
				});

				break;

			case R.id.goods_rlyo_navi_back:
				// Closes without setting a result.
				finishWithResult(0, false);
				break;

			default:
		}
	}

	/**
	 * This screen is not finished, so it stays on the back stack beneath the login screen.
	 */
	public final void goLogin()
	{
		startActivity(new Intent(getApplicationContext(), LoginActivity.class));
	}

	/**
	 * A result above 0 sets RESULT_OK with the value under "result", and, when addGoods is true,
	 * selectedGrade under "goods". A result of 0 sets nothing, so the caller sees the default
	 * cancelled result. The activity finishes in every case.
	 */
	public final void finishWithResult(int result, boolean addGoods)
	{
		if (result > 0)
		{
			Intent intent = new Intent();
			intent.putExtra("result", result);
			if (addGoods)
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("goods", selectedGrade);
				intent.putExtras(bundle);
			}

			setResult(Activity.RESULT_OK, intent);
		}

		this.finish();
	}

	/**
	 * Static wrapper used from callbacks that hold the activity rather than run inside it.
	 */
	public static void finishWith(GoodsActivity activity, int result, boolean addGoods)
	{
		activity.finishWithResult(result, addGoods);
	}

	/**
	 * Shows a long toast with the given string and closes the screen without a result.
	 */
	public void showErrorAndFinish(int resId)
	{
		Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_LONG).show();
		finishWithResult(0, false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// Each time the window gains focus, the navigation bar is hidden in sticky immersive
			// mode. A swipe shows it only briefly, and this call replaces the flags set in
			// onCreate.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The back key finishes the screen with no result before the event is passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishWithResult(0, false);
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * These page-change callbacks belong to the listener registered on the banner in onCreate, and
	 * they do nothing here.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{

	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}
}
