/*
 * Shows the detail page for one Cookery passed in the intent extra "cookery": an image banner,
 * name, difficulty, text sections, a steps banner and a goods list. onCreate shows the images from
 * the passed object at once, then loadCookery fetches fresh data by id. Each successful fetch
 * starts a subscription-status request, fills the text views and then requests the ingredients.
 * Requests and page changes call back into the static helpers and public fields here. The buy and
 * subscribe buttons need a logged-in user, and closing the page reports 1 only for the shop-cart
 * button.
 */
package net.renvodor.masses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.youth.banner.Banner;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.util.BannerUtils;

import app.ui.CookeryDataCallback;
import app.ui.NoOpResultCallback;
import app.ui.CookeryEmptyProvider;
import app.ui.CookeryListCallback;
import app.ui.CookerySubsCallback;
import app.ui.adapter.BannerImageAdapter;
import app.ui.adapter.CardItemAdapter;
import app.data.Cookery;
import app.data.CookeryStep;
import app.data.Picture;
import app.data.ApiResponse;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;
import app.popup.CookeryPopup;

import java.util.LinkedList;

import net.renvodor.masses.widget.BirdListView;

import org.json.JSONObject;

/**
 * Handles the button clicks and the steps banner's page changes itself, so one listener instance
 * serves every clickable view and the steps banner.
 */
public class CookeryActivity extends BaseActivity implements View.OnClickListener, OnPageChangeListener {

    /**
     * Starts as the object passed in the intent and is replaced by the one parsed in loadCookery;
     * the subscribe button flips its starred flag locally.
     */
    public Cookery cookery;

    public RelativeLayout naviBackLayout;
    public LinearLayout topBar;
    public LinearLayout shopcartLayout;
    public BirdListView goodsList;
    public TextView nameView;
    public TextView topNameView;
    public TextView contentView;
    public TextView effectView;
    public TextView subscriptView;
    public TextView levelView;
    public TextView buyNowView;

    public Banner banner;
    public Banner stepsBanner;
    public TextView stepTitleView;
    public TextView stepContentView;
    public TextView stepRateView;
    public ProgressBar progressBar;

    public CardItemAdapter goodsAdapter;
    /**
     * Indexed by the selected steps-banner page in showStep; while null or empty, page changes
     * update nothing.
     */
    public LinkedList<CookeryStep> steps;
    /**
     * Created on the first buy-now tap and reused for later taps.
     */
    public CookeryPopup purchaseHelper;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cookery_rlyo_navi_back:
                // A result of 0 makes finishWithResult skip setResult, so the caller gets the
                // platform default of RESULT_CANCELED.
                finishWithResult(0);
                break;
            case R.id.cookery_lyo_shopcart:
                // A result of 1 returns RESULT_OK with extra "result" = 1 to the caller.
                finishWithResult(1);
                break;
            case R.id.cookery_tv_buynow:
                // Buying needs a logged-in WeChat user; otherwise the login screen opens and nothing else
                // happens.
                if(app.wechatUser==null){
                    gotoLogin();
                    return;
                }
                if(purchaseHelper==null){
                    purchaseHelper=new CookeryPopup(app,this,
                            new CookeryEmptyProvider(CookeryActivity.this));
                }
                // The popup takes a list, so the current cookery is wrapped as a one-item list.
                LinkedList<Cookery> linked=new LinkedList<>();
                linked.add(cookery);
                purchaseHelper.showPopup(linked,false);
                break;
            case R.id.cookery_tv_subscript:
                // Subscribing also needs a logged-in WeChat user.
                if(app.wechatUser==null){
                    gotoLogin();
                    return;
                }
                // When already starred, a delete request carrying the user id and cookery id is
                // posted. Otherwise app.addCookery(id) is called.
                if(cookery.starred){
                    String url=AppUtils.miniappUrl("/cookerys_delete");
                    try {
                        JSONObject obj=new JSONObject();
                        obj.put("uid",app.user.id);
                        obj.put("cookery_id",cookery.id);
                        HttpUtils.postAsync(url,obj,null,0,new NoOpResultCallback(app));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    app.addCookery(cookery.id);
                }
                // The flag and button flip right away, before any request finishes; the assignment
                // expression passes the new value to updateSubscriptButton.
                updateSubscriptButton(cookery.starred=!cookery.starred);
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is used by nearly every later call, so it must be set before the views and requests
        // below.
        app=(BirdApplication) getApplication();

        // The status bar is made transparent and the content is laid out behind it, edge to edge.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_cookery);
        naviBackLayout=findViewById(R.id.cookery_rlyo_navi_back);
        naviBackLayout.setOnClickListener(this);
        shopcartLayout=findViewById(R.id.cookery_lyo_shopcart);
        shopcartLayout.setOnClickListener(this);
        topBar=findViewById(R.id.cookery_lyo_top_bar);
        goodsList=findViewById(R.id.cookery_blv_goodss);
        nameView=findViewById(R.id.cookery_tv_name);
        topNameView=findViewById(R.id.cookery_tv_top_name);
        buyNowView=findViewById(R.id.cookery_tv_buynow);
        buyNowView.setOnClickListener(this);
        contentView=findViewById(R.id.cookery_tv_content);
        effectView=findViewById(R.id.cookery_tv_effect);
        levelView=findViewById(R.id.cookery_tv_level);
        subscriptView=findViewById(R.id.cookery_tv_subscript);
        subscriptView.setOnClickListener(this);
        stepTitleView=findViewById(R.id.cookery_tv_step_title);
        stepContentView=findViewById(R.id.cookery_tv_step_content);
        stepRateView=findViewById(R.id.cookery_tv_step_rate);
        // Precondition: the intent must carry a Cookery under "cookery", since its images and id
        // are read below with no null check.
        cookery=(Cookery) getIntent().getSerializableExtra("cookery");
        banner=findViewById(R.id.cookery_banner);
        stepsBanner=findViewById(R.id.cookery_banner_steps);
        banner.setIndicator(new RoundLinesIndicator(this));
        banner.setIndicatorSelectedWidth((int)BannerUtils.dp2px(10));
        banner.setDelayTime(8000L);
        banner.setAdapter(new BannerImageAdapter(Picture.fromFileNames(cookery.images)));
        // The steps banner starts with no pictures, and its page changes drive showStep.
        stepsBanner.setAdapter(new BannerImageAdapter(null));
        stepsBanner.setIndicator(new RoundLinesIndicator(this));
        stepsBanner.setIndicatorSelectedWidth((int)BannerUtils.dp2px(10));
        stepsBanner.setDelayTime(8000L);
        stepsBanner.addOnPageChangeListener(this);
        progressBar=findViewById(R.id.cookery_pgb_bar);
        DisplayMetrics dm=app.displayMetrics;
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) banner.getLayoutParams();
        // Example at 1080 px width and density 3: the image banner becomes 1080 px tall (square)
        // and the steps banner 1080 - 3*140 = 660 px.
        if(params!= null) {
            params.height = dm.widthPixels;
            banner.setLayoutParams(params);
            params=(LinearLayout.LayoutParams) stepsBanner.getLayoutParams();
            int stepsHeight=params.height=(int)(dm.widthPixels-dm.density*140.0f);
            stepsBanner.setLayoutParams(params);
            params=(LinearLayout.LayoutParams) topBar.getLayoutParams();
            // The top bar gets a negative top margin of screen height plus app.headerHeight, which
            // pulls it upward over the content above it.
            params.setMargins(0, -(dm.heightPixels+app.headerHeight),0,0);
            topBar.setLayoutParams(params);
            // the step title overlays the steps banner
            params=(LinearLayout.LayoutParams) stepTitleView.getLayoutParams();
            // The same stepsHeight as the banner is used, so the title's top lines up with the
            // banner's top.
            params.setMargins(0,-stepsHeight,0,0);
            stepTitleView.setLayoutParams(params);
        }
        // The first attempt starts with a retry count of 0.
        loadCookery(cookery.id,0);
    }

    @Override
    public void onPageSelected(int position) {
        // The banner reports a zero-based page, which showStep also expects.
        showStep(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this page as the app's current activity, which the steps and ingredients loads
        // pass along.
        app.currentActivity=this;
    }

    /**
     * Posts the cookery id to the cookery_data endpoint and handles the reply in the anonymous
     * callback. An empty body counts as failure and leads to a retry or closing the page.
     */
    public final void loadCookery(int id,int retryTimes){
        final int cookeryid=id;
        String url= AppUtils.cdnUrl("/cookery/cookery_data");
        try {
            JSONObject obj=new JSONObject();
            obj.put("cookery_id",cookeryid);
            app.apiClient.postAsync(url,obj,this,retryTimes, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse apiResponse) {
                    // On success, the status request starts first, then the "data" object is
                    // parsed into a new Cookery and shown, and the ingredients load comes last.
                    if(apiResponse.body!=null && !apiResponse.body.isEmpty()){
                        loadCookeryStatus(CookeryActivity.this,cookeryid,0);
                        JSONObject json=AppUtils.optJsonObject(apiResponse.json,"data");
                        cookery=new Cookery(json);
                        nameView.setText(cookery.name);
                        topNameView.setText(cookery.name);
                        String label=getResources().getString(R.string.cookery_level);
                        // The difficulty text is appended only when level is below the label
                        // array's length; otherwise only the prefix string shows.
                        if(cookery.level<AppUtils.DIFFICULTY_LABELS.length)
                            label=label+AppUtils.DIFFICULTY_LABELS[cookery.level];
                        levelView.setText(label);
                        String content=cookery.content;
                        // HTML is stripped before display. An empty or null field leaves the
                        // view's existing text unchanged.
                        if(content!=null && content.length()>0){
                            content= HttpUtils.stripHtml(content);
                            contentView.setText(content);
                        }
                        content=cookery.effect;
                        if(content!=null && content.length()>0){
                            content= HttpUtils.stripHtml(content);
                            effectView.setText(content);
                        }
                        loadIngredients(CookeryActivity.this,cookeryid,0);
                    }else{
                        // retry up to three times before giving up
                        int trytimes=apiResponse.httpCode;
                        if(trytimes<3) {
                            trytimes++;
                            apiResponse.httpCode=trytimes;
                            retryLoadCookery(CookeryActivity.this,cookeryid,trytimes);
                        } else {
                            showToastAndFinish(CookeryActivity.this,R.string.server_data_error);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry point so the anonymous callback can start a new attempt on the activity it
     * belongs to.
     */
    public static void retryLoadCookery(CookeryActivity activity,int id,int retryTimes){
        activity.loadCookery(id,retryTimes);
    }

    public final void gotoLogin(){
        Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the message as a long toast, then closes with result 0, so no result is set.
     */
    public static void showToastAndFinish(CookeryActivity activity,int resResult) {
        String strResult=activity.getResources().getString(resResult);
        Toast.makeText(activity,strResult,Toast.LENGTH_LONG).show();
        activity.finishWithResult(0);
    }

    /**
     * Only a positive value sets RESULT_OK with the "result" extra. A value of zero or below just
     * finishes.
     */
    public final void finishWithResult(int payResult){
        if(payResult>0) {
            Intent data = new Intent();
            data.putExtra("result", payResult);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Posts the cookery id to the steps endpoint, passing app.currentActivity rather than page as
     * the context. The reply goes to CookeryListCallback, and the retry count is passed through.
     */
    public static void loadSteps(CookeryActivity page, int id, int retryTime){
        final int cookeryid=id;
        String url=AppUtils.cdnUrl("/cookery/cookery_steps_datas");
        try {
            JSONObject obj=new JSONObject();
            obj.put("cookery_id",cookeryid);
            page.app.apiClient.postAsync(url,obj,page.app.currentActivity,retryTime,new CookeryListCallback(page,cookeryid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the cookery_comprise_datas list with type -1 for the given cookery. The reply goes
     * to CookeryDataCallback.
     */
    public static void loadIngredients(CookeryActivity page, int id, int retryTime){
        final int cookeryid=id;
        String url=AppUtils.cdnUrl("/cookery/cookery_comprise_datas");
        try {
            JSONObject obj=new JSONObject();
            obj.put("type",-1);
            obj.put("cookery_id",cookeryid);
            page.app.apiClient.postAsync(url,obj,page.app.currentActivity,retryTime,new CookeryDataCallback(page,cookeryid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no app.user, the login screen opens and no request is sent. Because loadCookery calls
     * this after each successful fetch, a logged-out user is sent to login on opening the page.
     */
    public static void loadCookeryStatus(CookeryActivity activity, int id, int retryTime){
        if(activity.app.user==null){
            activity.gotoLogin();
            return;
        }
        final int cookeryid=id;
        String url= AppUtils.miniappUrl("/cookerys_data");
        try {
            JSONObject obj=new JSONObject();
            obj.put("cookery_id",cookeryid);
            obj.put("uid",activity.app.user.id);
            activity.app.apiClient.postAsync(url, obj, activity, retryTime, new CookerySubsCallback(activity,cookeryid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the existing adapter by swapping its items and notifying it. Only the first call
     * creates the adapter and attaches it to goodsList.
     */
    public static void updateGoodsList(CookeryActivity activity,LinkedList list){
        if(activity.goodsAdapter!=null){
            activity.goodsAdapter.items=list;
            activity.goodsAdapter.notifyDataSetChanged();
        }else {
            activity.goodsAdapter =new CardItemAdapter(activity,list,R.layout.it_goods_cookery_list);
            activity.goodsList.setAdapter(activity.goodsAdapter);
        }
        DisplayMetrics dm=activity.app.displayMetrics;
        ViewGroup.LayoutParams params=activity.goodsList.getLayoutParams();
        if(params!=null) {
            // The list height is fixed at 78 dp per row so every row fits. For example, 4 items at
            // density 3 give 936 px, and an empty list gives height 0.
            params.height = (int)(dm.density*list.size()*78.0f);
            activity.goodsList.setLayoutParams(params);
        }
    }

    /**
     * Converts the zero-based page to a one-based step number for the title and the progress. With
     * 5 steps, page 1 shows "2: ..." and 40%; with 3 steps, page 0 shows 33% because of integer
     * division.
     */
    public final void showStep(int pos){
        if(steps==null || steps.size()<1) return;
        CookeryStep step=steps.get(pos);
        pos++;
        int rate=pos*100/steps.size();
        progressBar.setProgress(rate);
        stepRateView.setText(rate+"%");
        stepTitleView.setText(pos+": "+step.title);
        stepContentView.setText(step.content);

    }

    /**
     * true shows the subscribed text on a green background with white text; false shows the
     * subscribe text on gray with gray text.
     */
    public void updateSubscriptButton(boolean isset) {
        Log.e("GoodsActivity", "setSubscritpt=" + isset);
        String subscriptText = getResources().getString(isset ? R.string.cookery_subscripted : R.string.cookery_subscript);
        subscriptView.setText(subscriptText);
        int subscriptBgRes = isset ? R.drawable.bg_solid_green_round : R.drawable.bg_solid_gray_round;
        subscriptView.setBackgroundResource(subscriptBgRes);
        int colorRes = isset ? R.color.cr_white : R.color.cr_gray;
        subscriptView.setTextColor(getResources().getColor(colorRes));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back-key release closes with result 0, yet the event is still passed to the superclass
        // afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishWithResult(0);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The navigation bar is hidden in sticky immersive mode, and these flags are applied again
        // each time the window regains focus.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

}
