/*
 * Shows dishes from the server in two interleaved columns, filtered by a category row and a type
 * row beneath it. Picking a category rebuilds the type row and picks a type, which resets to page
 * 1 and calls loadCookeryPage; results are appended to cookeryList and redrawn by showList.
 * Reaching the end of the scroll view posts message 1001 to messageHandler, which asks for the
 * next page only when the last page came back full. Tapped dishes gather in selectedItems behind a
 * count badge and a menu popup, and the level label cycles a display-only sort.
 */
package app.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import app.util.DebugLog;

import app.data.ApiResponse;
import app.data.Cookery;
import app.data.NamedModel;
import app.data.ScrollEvent;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseFragment;
import app.popup.CookeryPopup;
import app.popup.SearchDialog;
import app.ui.adapter.SizedClickableAdapter;

import java.util.LinkedList;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.CookeryActivity;
import net.renvodor.masses.LoginActivity;
import net.renvodor.masses.MainActivity;
import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdScrollView;
import net.renvodor.masses.widget.ItemHorizontalScrollView;
import net.renvodor.masses.widget.TriangleView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CookeryFragment extends BaseFragment implements View.OnClickListener {

	// 要素控件
	public LinearLayout toolbarLayout; // 左边搜索+筛选按钮
	public LinearLayout searchLayout; // 搜索按钮
	public LinearLayout menuLayout; // 菜单按钮
	public LinearLayout noDataLayout; // 找不到数据,搜索暂无结果
	public BirdScrollView scrollView; // 展示的区域

	public ListView columnOneList; // 瀑布流视图 1
	public ListView columnTwoList; // 瀑布流视图 2
	public SizedClickableAdapter columnOneAdapter; // 瀑布流列表adapter
	public SizedClickableAdapter columnTwoAdapter; // 瀑布流adapter
	public TextView selectedCountText;
	/**
	 * Dishes picked for the menu, kept unique by id. It stays null until the first pick and is
	 * shared with the menu popup through CookeryCartRemover.
	 */
	public LinkedList<Cookery> selectedItems;

	public TextView levelText; // 排序:按照等级
	public TriangleView levelDownArrow; // 从低到高,由下向上
	public TriangleView levelUpArrow; // 从高到低,由上向下

	public ItemHorizontalScrollView classifyScroll; // 分类名称列表
	public ItemHorizontalScrollView typesScroll; // 菜式列表

	public CookeryPopup menuPopup; // 购物菜单
	public SearchDialog searchDialog; // 搜索框
	public JSONArray searchedWords; // 已经搜索的词条

	/**
	 * Every page loaded so far for the current category and type, in server order; it is emptied
	 * when a load starts with page back at 1.
	 */
	public LinkedList<Cookery> cookeryList; // 数据列表
	public String keyword = "";
	/**
	 * page starts at 1; pageCount is both the page size sent to the server and the fullness test
	 * that decides whether to load more.
	 */
	public int page = 1;
	public int pageCount = 8;

	public int typeIndex = 0;// 菜式index
	public int classifyIndex = 0;// 分类index

	/**
	 * State 1 sorts ascending by level and state 2 descending; each click moves to the next state,
	 * wrapping from 2 back to 0.
	 */
	public int levelSortState = 0; // 当前排序状态: 0-无, 1, 2

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view tree is built only once and reused on later calls, so the rows, adapters and
		// lists keep their state.
		if (rootView == null) {
			app = (BirdApplication) getActivity().getApplication();

			rootView = inflater.inflate(R.layout.fg_cookery, container, false);

			loadingView = (AVLoadingIndicatorView) rootView
					.findViewById(R.id.cookerys_loading);
			loadingContainer = (RelativeLayout) rootView
					.findViewById(R.id.cookerys_rlyo_loading);

			toolbarLayout = (LinearLayout) rootView
					.findViewById(R.id.cookerys_lyo_toolbar);
			app.applyItemLayout(toolbarLayout, 172);

			searchLayout = (LinearLayout) rootView
					.findViewById(R.id.cookerys_lyo_search);
			searchLayout.setOnClickListener(this);

			menuLayout = (LinearLayout) rootView
					.findViewById(R.id.cookerys_lyo_menu);
			menuLayout.setOnClickListener(this);

			noDataLayout = (LinearLayout) rootView
					.findViewById(R.id.cookery_lyo_nodata);

			scrollView = (BirdScrollView) rootView
					.findViewById(R.id.cookery_sv_content);
			// handleMessage accepts end-of-scroll messages only when event.viewId equals this same
			// id.
			scrollView.viewId = R.id.cookery_sv_content;
			scrollView.handler = messageHandler;

			columnOneList = (ListView) rootView
					.findViewById(R.id.cookerys_lv_column1);
			columnTwoList = (ListView) rootView
					.findViewById(R.id.cookerys_lv_column2);

			// 添加图片到购物车, 显示数量
			selectedCountText = ((TextView) rootView
					.findViewById(R.id.cookerys_tv_menu_count));

			// 排序:
			levelText = (TextView) rootView.findViewById(R.id.cookery_tv_level);
			levelText.setOnClickListener(this);

			levelDownArrow = (TriangleView) rootView
					.findViewById(R.id.cookery_arrow_filt_level_down);
			levelUpArrow = (TriangleView) rootView
					.findViewById(R.id.cookery_arrow_filt_level_up);

			// 加载分类名称列表:
			classifyScroll = ((ItemHorizontalScrollView) rootView
					.findViewById(R.id.cookery_ihv_classify));
			classifyScroll
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long rowid) {
							DebugLog.logValue("Classify item click=", position,
									"MainFragmCookery");
							keyword = "";
							// Any tap clears the search keyword first; tapping the category that
							// is already selected reloads nothing.
							if (classifyIndex != position) {
								selectClassify(position);
							}
						}
					});

			// 加载菜式列表:
			typesScroll = ((ItemHorizontalScrollView) rootView
					.findViewById(R.id.cookery_ihv_types));
			typesScroll
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long rowid) {
							DebugLog.logValue("typs item click=", position,
									"MainFragmCookery");
							keyword = "";
							// Tapping the type that is already selected reloads nothing.
							if (typeIndex != position) {
								selectType(position);
							}
						}
					});
			// For example, a 1920 px tall screen gives the loading container a top margin of -1152
			// px.
			int hLoad = app.displayMetrics.heightPixels;
			LinearLayout.LayoutParams loadingLayout = (LinearLayout.LayoutParams) loadingContainer
					.getLayoutParams();
			if (loadingLayout != null) {
				// margin-top: -60%
				loadingLayout.setMargins(0, -((int) (hLoad * 0.6)), 0, 0);
				loadingContainer.setLayoutParams(loadingLayout);
			}

			// The same color selector is given to every category button here and every type button
			// in selectClassify.
			ColorStateList colorList = getContext().getResources()
					.getColorStateList(R.drawable.text_white_black);

			// 类别:
			for (int i = 0; i < app.cookeryGroups.length; i++) {
				classifyScroll.addItemWithBackground(app.cookeryGroups[i],
						R.drawable.selector_btn_empty_round, colorList);
			}
			// Opens on the category remembered in app.cookeryClassifyIndex. selectClassify resets that
			// value to 0.
			selectClassify(app.cookeryClassifyIndex);
		}
		return rootView;
	}

	@Override
	public void loadData() {
	}

	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1001 from this scroll view that reached the end asks for the next page.
			if (msg.what == 1001) {
				ScrollEvent event = (ScrollEvent) msg.obj;
				if (event.viewId == R.id.cookery_sv_content && event.reachedEnd) {
					// scrolled to end -> loadnext
					if (cookeryList != null && cookeryList.size() > 0) {
						// More is asked for only when the list fills every page so far. With
						// pageCount 8 on page 1, eight items move to page 2, while seven mean no
						// more pages. An empty list never pages.
						if (cookeryList.size() >= pageCount * page) {
							page++;
							loadCookeryPage(0);
						}
					}
				}
			}
		}
	};

	public void selectClassify(int i) {
		// Rebuilds the type row from app.cookeryItems[i]; a null entry leaves the row empty.
		classifyIndex = i;
		classifyScroll.setSelected(i);
		typesScroll.ensureContainer();
		typesScroll.container.removeAllViews();
		typesScroll.smoothScrollTo(0, 0);

		NamedModel[] groupTypes = app.cookeryItems[i];
		ColorStateList colorList = getContext().getResources()
				.getColorStateList(R.drawable.text_white_black);

		for (int k = 0; (groupTypes != null && k < groupTypes.length); k++) {
			typesScroll.addItemWithBackground(groupTypes[k],
					R.drawable.selector_btn_empty_round, colorList);
		}
		// The remembered index, not i, decides this scroll: a remembered index of 5 scrolls the
		// category row to item 3. Below 4 the row is not moved.
		if (app.cookeryClassifyIndex >= 4)
			classifyScroll.scrollToItem(app.cookeryClassifyIndex - 2); // fix view
		// Opens the remembered type and then clears the remembered category. selectType also
		// clears the remembered type, so later category taps open type 0.
		selectType(app.cookeryTypeIndex);

		app.cookeryClassifyIndex = 0;
	}

	public void selectType(int i) {
		typesScroll.setSelected(i);
		typeIndex = i;
		// Setting page back to 1 makes loadCookeryPage clear cookeryList before the new request.
		page = 1; // reset to first
		if (app.cookeryTypeIndex >= 4)
			typesScroll.scrollToItem(app.cookeryTypeIndex - 2); // fix
		app.cookeryTypeIndex = 0;
		loadCookeryPage(0);
	}

	/**
	 * startTry is handed to postAsync as the starting try count; calls from the UI pass 0.
	 */
	public void loadCookeryPage(int startTry) {
		// A call made while a request is in flight is ignored.
		if (loading)
			return;
		if (cookeryList == null) {
			cookeryList = new LinkedList<Cookery>();
		}

		if (page <= 1) { // 第一页时, 清空数据列表
			if (cookeryList.size() > 0)
				cookeryList.clear();
		}

		String apiUrl = AppUtils.cdnUrl("/cookery/cookery_datas");
		setLoading(true);

		JSONObject jObj = new JSONObject();
		try {
			// With category 0 the type index is sent as type. Otherwise type is -1 and the type
			// index goes under the category's own key. For example, category 0 with type 3 sends
			// type 3, and category 2 with type 3 sends type -1 plus that group's key set to 3.
			jObj.put("type", (classifyIndex < 1 ? typeIndex : -1));
			jObj.put("page", page);
			jObj.put("page_count", pageCount);
			jObj.put("minied", 1); // 是否需要明细
			jObj.put("noicon", 1); // 是否返回缩略图
			jObj.put("key", keyword); // 搜索关键词

			if (classifyIndex > 0) { // 分类详细筛选条件:
				jObj.put(app.cookeryGroups[classifyIndex].type, typeIndex);
			}
			app.apiClient.postAsync(apiUrl, jObj, getActivity(), startTry,
					new HttpUtils.ResultCallback() {

						@Override
						public void onResult(ApiResponse res) {
							if (res.body == null || res.body.isEmpty()) {
								// An empty reply ends this load, then retries with a toast while the
								// try count is below 3. After that, the data-error toast shows.
								setLoading(false);
								if (res.httpCode < 3) {
									showToast(R.string.server_try_again, Toast.LENGTH_SHORT);
									loadCookeryPage(++res.httpCode);
								} else {
									showToast(R.string.server_data_error, Toast.LENGTH_LONG);
								}
								return;
							}

							// Returned items are appended, so each later page adds to the list and
							// the whole list is redrawn.
							JSONArray jArr = AppUtils.optJsonArray(res.json,
									"datas");
							if (jArr != null && jArr.length() > 0) {
								for (int i = 0; i < jArr.length(); i++) {
									JSONObject jObj = AppUtils.optJsonObjectAt(
											jArr, i);
									cookeryList.add(new Cookery(jObj));
								}
							}
							showList(cookeryList);
						}
					});
		} catch (Exception ex) {
			// A JSON error is only printed, and no request is sent.
			ex.printStackTrace();
		}

	}

	public void showList(LinkedList<Cookery> items) {
		// Loading ends here for both the server path and the sort path; a null list is shown as
		// empty.
		setLoading(false);
		if (items == null)
			items = new LinkedList<Cookery>();

		// 在list显示之前设定索引索引
		if (classifyIndex >= 4) {
			classifyScroll.scrollToItem(classifyIndex - 2); // fix make three
														// item visible
		}
		if (typeIndex >= 4) {
			typesScroll.scrollToItem(typeIndex - 2);
		}

		// Only one of the content area and the no-data layout shows at a time.
		scrollView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
		noDataLayout.setVisibility(items.size() < 1 ? View.VISIBLE : View.GONE);

		LinkedList<Cookery> list1 = new LinkedList<Cookery>();
		LinkedList<Cookery> list2 = new LinkedList<Cookery>();
		int count1 = 0, count2 = 0;
		int index = 0;
		// Items alternate between the columns. Positions 0, 2 and 4 go to column one and 1 and 3
		// to column two, so column one never holds fewer items.
		for (int i = 0; i < items.size(); i++) {
			Cookery cookery = items.get(i);
			if (index % 2 > 0) { // odd
				count2++;
				list2.add(cookery);

			} else {
				count1++;
				list1.add(cookery);
			}
			index++;
		}
		DisplayMetrics metrics = app.displayMetrics;
		ViewGroup.LayoutParams layoutParams = columnOneList.getLayoutParams();

		float margins = 16.0F * metrics.density;
		// Each column gets half of the width left after two 16 dp margins. At 1080 px and density
		// 3 that is (1080 - 96) / 2 = 492 px.
		int itemWidth = (int) ((metrics.widthPixels - 2 * margins) / 2.0f);
		// The height is taken from the longer column so that neither column is cut short.
		int rowCount = count1 > count2 ? count1 : count2;
		// For example, 5 items split into columns of 3 and 2, so rowCount = 3 and the height is 3 ×
		// (492 + 306) = 2394 px.
		int listHeight = (int) (rowCount * (itemWidth + 102.0f * metrics.density));

		// The adapters are built on the first call only. Later calls swap in the new halves and
		// notify the lists.
		if (columnOneAdapter != null) {
			columnOneAdapter.items = list1;
			columnOneAdapter.notifyDataSetChanged();
			columnTwoAdapter.items = list2;
			columnTwoAdapter.notifyDataSetChanged();
		} else {
			// Column one passes it_cookery_fall_first as its second layout, while column two
			// passes it_cookery_fall for both.
			columnOneAdapter = new SizedClickableAdapter(getActivity(),
					list1, R.layout.it_cookery_fall,
					R.layout.it_cookery_fall_first, itemWidth,
					new SizedClickableAdapter.OnIndexClickListener() {

						@Override
						public void onItemSelected(int position) {
							addToSelection(position, columnOneAdapter);
						}
					});

			columnTwoAdapter = new SizedClickableAdapter(getActivity(),
					list2, R.layout.it_cookery_fall,
					R.layout.it_cookery_fall, itemWidth,
					new SizedClickableAdapter.OnIndexClickListener() {

						@Override
						public void onItemSelected(int position) {
							// Column two sends a signed-out user to the login screen before
							// adding, while column one adds for them as well.
							if (app.user == null) {
								Intent intent = new Intent(getActivity()
										.getApplicationContext(),
										LoginActivity.class);
								startActivity(intent);
							} else {
								addToSelection(position, columnTwoAdapter);
							}
						}
					});

			columnOneList.setAdapter(columnOneAdapter);
			columnTwoList.setAdapter(columnTwoAdapter);

			columnOneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long rowid) {
					Cookery cookery = columnOneAdapter.items == null ? null
							: columnOneAdapter.items.get(position);
					openCookeryDetail(cookery);
				}
			});
			columnTwoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long rowid) {
					Cookery cookery = columnTwoAdapter.items == null ? null
							: columnTwoAdapter.items.get(position);
					openCookeryDetail(cookery);
				}
			});
		}
		// Both lists get the same fixed height from rowCount, so the two columns are equally tall
		// inside the scroll view.
		if (layoutParams != null) {
			layoutParams.height = listHeight;
			columnOneList.setLayoutParams(layoutParams);
			columnTwoList.setLayoutParams(layoutParams);
		}
		// Every redraw scrolls back to the top, including one after a new page is appended.
		scrollView.smoothScrollTo(0, 0);
	}

	public void openCookeryDetail(Cookery cookery) {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				CookeryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("cookery", cookery);
		intent.putExtras(bundle);
		// Request code 1037 is matched in onActivityResult to read the detail screen's result.
		startActivityForResult(intent, 1037);
	}

	public void addToSelection(int position,
			SizedClickableAdapter adapter) {
		// Adds the dish at position in the given column unless a dish with the same id is already
		// picked. The badge updates and the toast shows in both cases.
		Cookery cookery = adapter.items.get(position);
		if (selectedItems == null) {
			selectedItems = new LinkedList<Cookery>();
			selectedItems.add(cookery);
		} else {
			// check deplication
			boolean add = true;
			int id = cookery.id;
			for (int i = 0; selectedItems != null && i < selectedItems.size(); i++) {
				Cookery cookery2 = selectedItems.get(i);
				if (cookery2.id == id) {
					add = false;
					break;
				}
			}
			if (add) {
				selectedItems.add(cookery);
			}
		}

		selectedCountText.setText(String.valueOf(selectedItems.size()));
		selectedCountText
				.setVisibility(selectedItems.size() > 0 ? View.VISIBLE
						: View.GONE);
		showToast(R.string.cookery_added, Toast.LENGTH_SHORT);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.cookerys_lyo_search:
			// The dialog is created once and reused. Search history is read once from the searched
			// array in cookery_search.json and stays null if that file yields nothing, so it is
			// read again on the next tap.
			if (searchDialog == null) {
				searchDialog = new SearchDialog(getContext(), app.headerHeight,
						new CookerySearchListener(this));
			}
			if (searchedWords == null) {
				JSONObject jObj = AppUtils.readJsonFromFile(
						getActivity(), "cookery_search.json");
				if (jObj != null) {
					searchedWords = AppUtils.optJsonArray(jObj,
							"searched");
				}
			}
			String[] hotWords = getResources().getStringArray(
					R.array.cookery_hots);
			searchDialog.show(searchedWords, hotWords, R.string.cookery_search_hint);
			break;
		case R.id.cookerys_lyo_menu:
			// The menu needs a signed-in user. The popup is built once and gets the current
			// selection, which may still be null.
			if (app.user == null) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), LoginActivity.class);
				startActivity(intent);
			} else {
				if (menuPopup == null) {
					menuPopup = new CookeryPopup(app, getContext(),
							new CookeryCartRemover(this));
				}
				menuPopup.showPopup(selectedItems, true);
			}
			break;
		case R.id.cookery_tv_level: // 排序:
			levelSortState++;
			if (levelSortState > 2)
				levelSortState = 0;
			int textSelect = getActivity().getResources().getColor(
					R.color.cr_white);
			int textDefault = getActivity().getResources().getColor(
					R.color.cr_black);
			// 1-由低到高,向上,2-由高到低:向下
			levelDownArrow.setBkColor(levelSortState == 1 ? textSelect
					: textDefault);
			levelUpArrow.setBkColor(levelSortState == 2 ? textSelect
					: textDefault);
			// State 0 redraws cookeryList in server order, because the sorts work only on a copy.
			if (levelSortState == 0) { // default order
				showList(cookeryList);
			} else {
				// 克隆数组
				LinkedList<Cookery> temp = (LinkedList<Cookery>) cookeryList
						.clone();
				LinkedList<Cookery> result = new LinkedList<Cookery>();
				// This is a selection sort on a shallow clone: each pass takes the lowest (state
				// 1) or highest (state 2) level left, appends it and removes it. Strict
				// comparisons keep equal levels in their original order, so levels 3, 1, 3 become
				// 1, 3, 3 in state 1.
				while (temp.size() > 0) {// 顺序查出,所有元素:
					int index = 0;
					Cookery cookery = temp.get(index);
					int level = cookery.level;
					for (int i = 0; i < temp.size(); i++) {// 查找
						Cookery cookery2 = temp.get(i);
						int level2 = cookery2.level;
						if (levelSortState == 1) {// order
							if (level2 < level) {
								cookery = cookery2;
								index = i;
								level = level2;
							}
						} else {
							if (level2 > level) {
								cookery = cookery2;
								index = i;
								level = level2;
							}
						}
					}
					result.add(cookery);
					temp.remove(index);
				}
				showList(result);
			}
			break;
		default: // others
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.logValue("onActivityResult requestCode=", requestCode,
				"MainFrameCookery");
		// Other request codes, a missing result intent, or a result of 0 leave the page as it is.
		if (requestCode == 1037 && data != null) {
			int result = data.getIntExtra("result", 0);
			if (result > 0) { // 有购买,切换到购物车:
				((MainActivity) getActivity()).switchPage(2);
			}
		}
	}
}
