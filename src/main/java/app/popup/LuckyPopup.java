/*
 * Shows a full-screen, dimmed popup where the user picks one of three items and then sees the
 * server's result for that pick. The constructor inflates the layout, sizes each part from a base
 * width of 83% of the screen, and starts loading a background image. Taps on the three item rows
 * go through onClick to selectItem, which posts the chosen position and, on success, stores a
 * Ranking and calls showResult. requestLuckyData fetches a result already recorded for the user
 * and feeds the same showResult path. The ranking field is the shared state: once set, further
 * item taps are ignored, and showResult reads its position and result to place the sign mark and
 * fill the item texts.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import net.renvodor.masses.R;
import net.renvodor.masses.widget.BirdImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.ApiResponse;
import app.data.Ranking;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.util.DebugLog;

public class LuckyPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Stays null until a server reply supplies a result; once set, selectItem posts nothing more,
     * so the user gets only one pick per popup.
     */
    public Ranking ranking = null;
    public View view;
    public Context context;
    /**
     * Read by showResult and postSelection for resources, the user and region ids and the API
     * client, so it must be set before either runs.
     */
    public BaseActivity activity = null;

    public TextView okButton;
    public TextView titleView;
    public LinearLayout contentLayout;
    public BirdImageView backgroundImage;
    public ImageView signImage;

    public LinearLayout itemsLayout;
    public LinearLayout item1Layout, item2Layout, item3Layout;
    public TextView item1Text, item2Text, item3Text;
    public TextView item1Tips, item2Tips, item3Tips;
    public TextView usedText;

    /**
     * Static and driven only by the popup's fields: window.activity, window.ranking and the item
     * views from the constructor must all be set. ranking.position (1 to 3) decides which row
     * shows the result, and ranking.result indexes the result and tip string arrays.
     */
    public static void showResult(LuckyPopup window) {
        BaseActivity activity = window.activity;
        Ranking ranking = window.ranking;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Repeats the constructor's sizing so the sign lines up with the same grid; for example, a
        // 1080-pixel-wide screen gives width 896 and height 1249.
        int width = (int)(dm.widthPixels * 0.83);
        int height = (int)(width * 1.395);

        ImageView signImage = window.signImage = (ImageView)window.view.findViewById(R.id.poplucky_img_sign);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)signImage.getLayoutParams();
        // On the 896-pixel example the sign is 58 pixels square, top is 16, and the left margin is
        // 156 for position 1, 418 for position 2 and 680 for position 3, one 0.292-width column
        // per item.
        int signSize = (int)(width * 0.0655);
        layoutParams.width = signSize;
        layoutParams.height = signSize;
        // Move the sign over the chosen item
        int left = (int)(width * 0.175 + width * 0.292 * (ranking.position - 1));
        int top = (int)(height * 0.013);
        // The negative bottom margin cancels the sign's own height plus its top margin (-74 in the
        // example), so the views below do not move down and the sign overlaps them.
        int bottom = -(signSize + top);
        int right = 0;
        layoutParams.setMargins(left, top, right, bottom);
        signImage.setLayoutParams(layoutParams);
        signImage.setVisibility(View.VISIBLE);

        String[] luckyStrings = window.getContentView().getResources().getStringArray(R.array.lucky_type);
        String[] tipStrings = window.getContentView().getResources().getStringArray(R.array.lucky_type_tips);

        String titleString = activity.getResources().getString(R.string.lucky_todayed);
        window.titleView.setText(titleString);

        String noselString = activity.getResources().getString(R.string.lucky_item_nosel);
        // The chosen row shows the result name; the other two rows show the not-selected text. A
        // result outside the string arrays' bounds would throw here.
        window.item1Text.setText(ranking.position == 1 ? luckyStrings[ranking.result] : noselString);
        window.item2Text.setText(ranking.position == 2 ? luckyStrings[ranking.result] : noselString);
        window.item3Text.setText(ranking.position == 3 ? luckyStrings[ranking.result] : noselString);

        window.item1Tips.setText(ranking.position == 1 ? tipStrings[ranking.result] : noselString);
        window.item2Tips.setText(ranking.position == 2 ? tipStrings[ranking.result] : noselString);
        window.item3Tips.setText(ranking.position == 3 ? tipStrings[ranking.result] : noselString);

        // Only the chosen row's tip stays in the layout; GONE also removes the space of the other
        // two.
        window.item1Tips.setVisibility(ranking.position == 1 ? View.VISIBLE : View.GONE);
        window.item2Tips.setVisibility(ranking.position == 2 ? View.VISIBLE : View.GONE);
        window.item3Tips.setVisibility(ranking.position == 3 ? View.VISIBLE : View.GONE);

        // The toast repeats the title followed by the chosen result name, so the outcome is shown
        // even outside the popup.
        String resultString = String.format("%s \u3010%s\u3011", titleString, luckyStrings[ranking.result]);
        Toast.makeText(window.context, resultString, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the whole layout with sizes in pixels derived from the screen, then turns the popup
     * into a full-height, dimmed, focusable window. It does not show itself; the caller must show
     * it.
     */
    @SuppressLint("InflateParams")
    public LuckyPopup(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        view = inflater.inflate(R.layout.popw_lucky, null);

        okButton = (TextView)view.findViewById(R.id.poplucky_tv_ok); okButton.setOnClickListener(this);
        titleView = (TextView)view.findViewById(R.id.poplucky_tv_title);
        contentLayout = (LinearLayout)view.findViewById(R.id.poplucky_lyo_content);
        backgroundImage = (BirdImageView) view.findViewById(R.id.poplucky_img_bk);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        // The content box keeps a fixed 1 : 1.395 aspect ratio. For example, a 1080-pixel screen
        // gives 896 by 1249.
        int width = (int)(dm.widthPixels * 0.83);
        int height = (int)(width * 1.395);
        layoutParams.height = height;
        layoutParams.width = width;
        contentLayout.setLayoutParams(layoutParams);


        ImageView signImage = this.signImage = (ImageView)view.findViewById(R.id.poplucky_img_sign);
        layoutParams = (LinearLayout.LayoutParams)signImage.getLayoutParams();
        int signSize = (int)(width * 0.0655);
        layoutParams.width = signSize;
        layoutParams.height = signSize;
        // Before any result exists the sign sits over the middle item (the position-2 column),
        // matching showResult's formula with position 2.
        int left = (int)(width * 0.175 + width * 0.292 * 1);
        int top = (int)(height * 0.013);
        int bottom = -(signSize + top);
        int right = 0;
        layoutParams.setMargins(left, top, right, bottom);
        signImage.setLayoutParams(layoutParams);


        layoutParams = (LinearLayout.LayoutParams)backgroundImage.getLayoutParams();
        layoutParams.height = height;
        layoutParams.width = width;

        // A negative bottom margin of about two thirds of the height (-836 in the example) pulls
        // the following views up over the background image.
        bottom = (int)(-height * 0.670);
        layoutParams.setMargins(0, 0, 0, bottom);
        backgroundImage.setLayoutParams(layoutParams);

        itemsLayout = (LinearLayout)view.findViewById(R.id.poplucky_lyo_items);

        item1Layout = (LinearLayout)view.findViewById(R.id.poplucky_lyo_item1);
        item2Layout = (LinearLayout)view.findViewById(R.id.poplucky_lyo_item2);
        item3Layout = (LinearLayout)view.findViewById(R.id.poplucky_lyo_item3);

        item1Layout.setOnClickListener(this);
        item2Layout.setOnClickListener(this);
        item3Layout.setOnClickListener(this);

        item1Text = (TextView)view.findViewById(R.id.poplucky_tv_item1);
        item2Text = (TextView)view.findViewById(R.id.poplucky_tv_item2);
        item3Text = (TextView)view.findViewById(R.id.poplucky_tv_item3);

        item1Tips = (TextView)view.findViewById(R.id.poplucky_tv_item1_tips);
        item2Tips = (TextView)view.findViewById(R.id.poplucky_tv_item2_tips);
        item3Tips = (TextView)view.findViewById(R.id.poplucky_tv_item3_tips);

        // In the example this gives 58 pixels of side padding for the item row and 109 pixels of
        // space above it.
        int padding = (int)(width * 0.065);
        int margin = (int)(height * 0.088);
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams)itemsLayout.getLayoutParams();
        llParams.setMargins(0, margin, 0, 0);
        itemsLayout.setPadding(padding, 0, padding, 0);

        layoutParams = (LinearLayout.LayoutParams)item1Layout.getLayoutParams();
        // Each item row gets the same side margins, 5.5% of the width (49 pixels in the example).
        int ml = (int)(width * 0.055);
        int mr = ml;
        DebugLog.logValue("ml=", ml, "TAG");
        layoutParams.setMargins(ml, 0, mr, 0);
        item1Layout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)item2Layout.getLayoutParams();
        layoutParams.setMargins(ml, 0, mr, 0);
        item2Layout.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)item3Layout.getLayoutParams();
        layoutParams.setMargins(ml, 0, mr, 0);
        item3Layout.setLayoutParams(layoutParams);


        usedText = (TextView)view.findViewById(R.id.poplucky_tv_used);
        layoutParams = (LinearLayout.LayoutParams)usedText.getLayoutParams();
        // The used-text label sits 12.5% of the height below the item row (156 pixels in the
        // example).
        top = (int)(height * 0.125);
        layoutParams.setMargins(0, top, 0, 0);
        usedText.setLayoutParams(layoutParams);


        String url = AppUtils.cdnUrl("/images/bk_lucky_day.jpg");
        backgroundImage.loadImage(url, false, 8);

        this.setContentView(view);

        // Set the hidden field so the popup is laid out in screen coordinates
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(this,true);
        } catch (NoSuchFieldException e) {
            // If the field cannot be set, the error is only logged and the popup keeps the default
            // layout behaviour.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // With clipping off and the height set to the full display height, the window can cover
        // the whole screen rather than being cut to the area the window manager allows.
        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(dm.heightPixels);
        // Focus lets the popup take key events, such as back, while it is shown.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // Half-opaque black background that dims whatever lies under the popup.
        ColorDrawable dw = new ColorDrawable(0x80000000);
        this.setBackgroundDrawable(dw);
        // Consuming every touch that reaches the root keeps taps from passing through, and it does
        // not dismiss, so only the OK button closes this popup.
        view.setOnTouchListener(new View.OnTouchListener() {

            public @SuppressLint("ClickableViewAccessibility") boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Asks the server for the user's current result in the current region. The retry value is
     * passed to the API client, and the callback re-enters this method with a larger counter.
     */
    public final void requestLuckyData(final BaseActivity activity, final int retry) {
        String url = AppUtils.miniappUrl("/lucky_result_data");
        try {
            JSONObject json = new JSONObject();
            json.put("uid", activity.app.user.id);
            json.put("region_id", activity.app.region.id);
            activity.app.apiClient.postAsync(url, json, activity, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    DebugLog.logAppend(DebugLog.builder("getLuckyData="), result.body, "TAG");
                    if (result.body == null || result.body.isEmpty()) {
                        // Empty response: retry up to three times
                        if (result.httpCode < 3) {
                            result.httpCode++;
                            requestLuckyData(activity, result.httpCode);
                        }
                        // Once the counter reaches 3, an empty reply ends the attempt with nothing
                        // shown.
                        return;
                    }
                    // Only a zero result code with a data object produces a Ranking; any other
                    // reply is dropped without a message.
                    if (result.result == 0) {
                        JSONObject data = AppUtils.optJsonObject(result.json, "data");
                        if (data != null) {
                            ranking = new Ranking(data);
                            showResult(LuckyPopup.this);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored once ranking is set. Otherwise the selection's outcome arrives asynchronously, and a
     * null object (a failure or a missing data field) leaves the popup unchanged so the user can
     * tap again.
     */
    public final void selectItem(int position) {
        if (ranking == null) {
            postSelection(position, 0, new AppUtils.ResultCallback() {
                @Override
                public void onResult(int resultCode, JSONArray array, JSONObject object) {
                    if (object != null) {
                        ranking = new Ranking(object);
                        showResult(LuckyPopup.this);
                    }
                }
            });
        }
    }
    /**
     * Posts the chosen position and reports to callback exactly once per request chain: code 0
     * with the data object on success, or 44 with nulls on failure. Errors while building or
     * sending the request are only logged, and then callback is not called.
     */
    public final void postSelection(final int position, final int retry, final AppUtils.ResultCallback callback) {
        String url = AppUtils.miniappUrl("/lucky_result_add");
        try {
            JSONObject json = new JSONObject();
            json.put("uid", activity.app.user.id);
            json.put("region_id", activity.app.region.id);
            json.put("position", position);
            activity.app.apiClient.postAsync(url, json, activity, retry, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse result) {
                    DebugLog.logAppend(DebugLog.builder("lukyAdd="), result.body, "TAG");
                    if (result.body == null || result.body.isEmpty()) {
                        // Empty response: retry up to three times
                        if (result.httpCode < 3) {
                            result.httpCode++;
                            postSelection(position, result.httpCode, callback);
                            return;
                        }
                    } else {
                        if (result.result == 0) {
                            JSONObject data = AppUtils.optJsonObject(result.json, "data");
                            callback.onResult(0, null, data);
                            return;
                        }
                    }
                    // Reached when an empty reply has used up its retries or when the server's
                    // result code is not zero; for example, result 1 with a body ends here.
                    callback.onResult(44, null, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Maps view ids to actions: OK dismisses, and each item row selects its 1-based position.
        // Other ids do nothing.
        switch (v.getId()) {
            case R.id.poplucky_tv_ok:
                dismiss();
                break;
            case R.id.poplucky_lyo_item1:
                selectItem(1);
                break;
            case R.id.poplucky_lyo_item2:
                selectItem(2);
                break;
            case R.id.poplucky_lyo_item3:
                selectItem(3);
                break;

            default:
                break;
        }
    }

}
