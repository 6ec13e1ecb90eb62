/*
 * Holds app-wide shared state and the server requests around it for a goods and recipe app. At
 * startup it builds fixed lookup tables (goods units, freshness types, recipe groups and their
 * items) from embedded JSON and then starts a timer thread. Screens read and write the public
 * fields directly: location, region, user, the goods catalogue in goodsSummaries, the service
 * catalogue in processeGoods, cart and checkout data. Many request methods post JSON through
 * HttpUtils.postAsync and answer a ResultCallback with 0 on success or 44 on failure, re-calling
 * themselves with a raised counter while the reply body is empty. Requests that read region.id or
 * user.id need those fields set first.
 */
package net.renvodor.masses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.ui.AppTimerThread;
import app.data.ApiResponse;
import app.data.Category;
import app.data.CategoryTree;
import app.data.GeoPoint;
import app.data.Goods;
import app.data.GoodsSummary;
import app.data.Member;
import app.data.NamedItem;
import app.data.NamedModel;
import app.data.Note;
import app.data.Service;
import app.data.Sku;
import app.data.Store;
import app.data.Tip;
import app.data.WechatUser;
import app.net.http.AppUtils;
import app.net.http.AppUtils.ResultCallback;
import app.net.http.HttpUtils;
import app.popup.BaseActivity;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirdApplication extends Application {
    /**
     * Built in onCreate before super.onCreate runs; the request methods below call the static
     * HttpUtils.postAsync instead of this instance.
     */
    public HttpUtils apiClient;

    /**
     * Raw pixel value that applyItemLayout adds to the item height and top padding without scaling
     * by density.
     */
    public int headerHeight = 72;
    /**
     * addToCart passes this as the activity argument of its request, so it is null there until
     * some screen assigns it.
     */
    public BaseActivity currentActivity = null;

    /**
     * When null, applyItemLayout uses a density of 1.0.
     */
    public DisplayMetrics displayMetrics;           //系统参数

    public GeoPoint location;                       //经纬度
    /**
     * Set only by parseRegion, and only when the parsed id is positive; addToCart and
     * fetchRegionYuanboDatas read region.id and fail into their catch blocks while this is null.
     */
    public Store region = null;                     //城市地区信息
    /**
     * Methods that send user.id (addToCart, addCookery, recordRegionUsed, updateAddress,
     * fetchRegionYuanboDatas) throw inside their try blocks while this is null, so no request is
     * sent.
     */
    public Member user = null;            //用户信息

    public CategoryTree[] categoryTrees;
    public Category[] goodsTypes = null;
    /**
     * Replaced by loadProcesseGoods only when the server returns at least one entry;
     * buildProcesseGoods returns null until then.
     */
    public Service[] processeGoods = null;        //加工服务商品集合
    /**
     * Starts as an empty array rather than null so that the merge in fetchGoodsData can copy and
     * grow it. It only grows, one slot per new goods id, and findGoodsSummary and buildGifts look
     * goods up in it.
     */
    public GoodsSummary[] goodsSummaries = new GoodsSummary[0];      //商品列表

    public Note[] freshnessTypes;                //商品新鲜度集合
    public NamedItem[] goodsUnits;         //商品重量单位集合

    public int pendingCategoryId = -16;
    /**
     * Raised by one on every resetGroups call.
     */
    public int resetCount = 0;
    public int homeScrollY = 0;
    public int shopcartScrollY = 0;
    public int cookeryClassifyIndex = 0;
    public int cookeryTypeIndex = 0;

    public JSONArray checkoutGifts;
    public JSONArray checkoutProcesses;
    public JSONArray checkoutGoods;

    /**
     * True only after every table in onCreate parsed without a JSONException; onTerminate sets it
     * back to false.
     */
    public boolean initialized = false;
    public String[] couponTypes = null;

    /**
     * Nine slots filled in onCreate by the position of each entry in cookeryGroups, not by that
     * group's 'item' value; a slot stays null when its group's list is empty.
     */
    public NamedModel[][] cookeryItems = new NamedModel[][] {
            null, null, null, null, null, null, null, null, null};    // 样式，场景，人群等等
    /**
     * Stays null if the embedded group list is empty.
     */
    public Tip[] cookeryGroups = null;                                // 样式，场景，人群等等的分组

    //微信相关
    public int statusCode = -8;
    public BaseResp wxResponse = null;

    public WechatUser wechatUser = null;
    public LinkedList<Goods> cartItems = null;
    public String pendingSearch = "";
    public Goods currentCartItem = null;

    @Override
    public void onCreate() {
        // Created before super.onCreate, so the client already exists when the framework finishes
        // application setup.
        apiClient = new HttpUtils();
        super.onCreate();

        // Apps Initialize
        try {
            // The unit and freshness tables are embedded JSON strings; a parse error in any of
            // them jumps to the catch block, which leaves initialized false and the timer thread
            // unstarted.
            JSONArray unitArray = new JSONArray("[{'name':'\u65a4'},{'name':'\u4e24'},{'name':'\u514b'},{'name':'\u4e2a',sel:1},{'name':'\u53ea',sel:1},{'name':'\u74f6'},{'name':'\u4efd'},{'name':'\u888b'},{'name':'\u7bb1'},{'name':'\u6761'},{'name':'\u6839'},{'name':'\u628a'},{'name':'\u5957'},{'name':'\u68f5'},{'name':'\u76d2'},{'name':'\u6876'},{'name':'\u7f50'},{'name':'\u4ef6'},{'name':'\u5305'},{'name':'\u7bee'},{'name':'\u63d0'},{'name':'\u652f'},{'name':'\u526f'},{'name':'\u5757'},{'name':'\u5f20'},{'name':'\u676f'},{'name':'\u6258'}]");
            JSONArray freshnessArray = new JSONArray("[{'name':''},{'name':'\u519c\u5bb6'},{'name':'\u6709\u673a'},{'name':'\u8fdb\u53e3'},{'name':'\u6d3b\u9c9c'},{'name':'\u51b0\u9c9c', 'note':'0\uff5e4\u2103'},{'name':'\u51b7\u9c9c', 'note':'0\uff5e4\u2103'},{'name':'\u51b7\u51bb', 'note':'-18\u2103\u2193'}]");

            // 商品
            this.freshnessTypes = new Note[freshnessArray.length()];
            // Both arrays are sized from their JSON arrays, and each element gets its index as the
            // second constructor argument, so an item's stored index matches its slot.
            this.goodsUnits = new NamedItem[unitArray.length()];
            for (int i = 0; i < unitArray.length(); i++) {
                goodsUnits[i] = new NamedItem(unitArray.getJSONObject(i), i);
            }
            for (int i = 0; i < freshnessArray.length(); i++) {
                freshnessTypes[i] = new Note(freshnessArray.getJSONObject(i), i);
            }

            // cookeryGroups
            JSONArray groupArray = new JSONArray("[{'name':'\ud83e\udd55\u7c7b\u522b','type':'type','item':0},{'name':'\u517b\u751f\u4fdd\u5065','type':'type_health','item':2,'tips':'\u5185\u5bb9\u4ec5\u4f9b\u53c2\u8003\u52ff\u5f53\u836f\u7269\u4f7f\u7528,\u82e5\u8eab\u4f53\u6b20\u5b89\u9700\u53ca\u65f6\u5c31\u533b'},{'name':'\ud83c\udf36\u53e3\u5473','type':'type_tast','item':1},{'name':'\u83dc\u7cfb','type':'type_cuisine','item':6},{'name':'\ud83d\udc6a\u4eba\u7fa4','type':'type_people','item':4,'tips':'\u5185\u5bb9\u4ec5\u4f9b\u53c2\u8003\u52ff\u5f53\u836f\u7269\u4f7f\u7528,\u82e5\u8eab\u4f53\u6b20\u5b89\u9700\u53ca\u65f6\u5c31\u533b'},{'name':'\u4e2d\u533b\u98df\u7597','type':'type_health_cn','item':3,'tips':'\u5185\u5bb9\u4ec5\u4f9b\u53c2\u8003\u52ff\u5f53\u836f\u7269\u4f7f\u7528,\u82e5\u8eab\u4f53\u6b20\u5b89\u9700\u53ca\u65f6\u5c31\u533b'},{'name':'\ud83c\udfe5\u75be\u75c5\u996e\u98df','type':'type_illness','item':5,'tips':'\u5185\u5bb9\u4ec5\u4f9b\u53c2\u8003\u52ff\u5f53\u836f\u7269\u4f7f\u7528,\u82e5\u8eab\u4f53\u6b20\u5b89\u9700\u53ca\u65f6\u5c31\u533b'},{'name':'\ud83c\udf72\u505a\u6cd5','type':'type_make','item':8},{'name':'\u5b63\u8282','type':'type_season','item':7}]");
            // Guards the allocation so cookeryGroups stays null for an empty list, which also
            // makes the loop below run zero times.
            if (groupArray.length() > 0) {
                this.cookeryGroups = new Tip[groupArray.length()];
                for (int i = 0; i < groupArray.length(); i++) {
                    // Each Tip gets its position i, and its type field is the key used to find its
                    // item list in jsonObj below.
                    cookeryGroups[i] = new Tip(i, groupArray.getJSONObject(i));
                }
            }

            JSONObject jsonObj = new JSONObject("{'type':[{'name':'\u7d20\u83dc'},{'name':'\u74dc\u830e'},{'name':'\u86cb\u83dc'},{'name':'\u8089\u83dc'},{'name':'\u6c34\u4ea7\u6d77\u9c9c'},{'name':'\u7172\u6c64'},{'name':'\u51c9\u83dc'},{'name':'\u5c0f\u5403'},{'name':'\u4e3b\u98df'},{'name':'\u996e\u6599'}],'type_season':[{'name':'\u6625\u5b63'},{'name':'\u590f\u5b63'},{'name':'\u79cb\u5b63'},{'name':'\u51ac\u5b63'}],'type_health_cn':[{'name':'\u9633\u865a'},{'name':'\u9634\u865a'},{'name':'\u75f0\u6e7f'},{'name':'\u6e7f\u70ed'},{'name':'\u6c14\u90c1'},{'name':'\u6c14\u865a'},{'name':'\u8840\u7600'},{'name':'\u7279\u7980'}],'type_health':[{'name':'\u6e05\u70ed\u795b\u706b'},{'name':'\u795b\u6e7f'},{'name':'\u8865\u80be'},{'name':'\u5065\u813e'},{'name':'\u6297\u8f90\u5c04'},{'name':'\u6e05\u809d\u62a4\u809d'},{'name':'\u6ecb\u9634'},{'name':'\u58ee\u9633'},{'name':'\u8865\u8840'},{'name':'\u8865\u6c14'},{'name':'\u8865\u9499'},{'name':'\u751f\u7cbe'},{'name':'\u62a4\u773c'},{'name':'\u9ed1\u53d1'},{'name':'\u6392\u6bd2\u517b\u989c'},{'name':'\u4e30\u80f8'},{'name':'\u89e3\u6691'},{'name':'\u5f00\u80c3'},{'name':'\u6da6\u80ba'},{'name':'\u5907\u5b55'},{'name':'\u5b89\u80ce'},{'name':'\u4ea7\u540e'}],'type_illness':[{'name':'\u611f\u5192'},{'name':'\u5931\u7720'},{'name':'\u98ce\u6e7f'},{'name':'\u8170\u75db'},{'name':'\u9ad8\u8840\u538b'},{'name':'\u9ad8\u8840\u7cd6'},{'name':'\u9ad8\u8840\u8102'},{'name':'\u9ad8\u5c3f\u9178'},{'name':'\u4fbf\u79d8'},{'name':'\u8d2b\u8840'},{'name':'\u54b3\u55fd'},{'name':'\u4e2d\u98ce'},{'name':'\u6708\u7ecf\u4e0d\u8c03'},{'name':'\u591a\u56ca\u5375\u5de2'},{'name':'\u5bab\u5916\u5b55'},{'name':'\u51a0\u5fc3\u75c5'},{'name':'\u80be\u7ed3\u77f3'},{'name':'\u80c6\u7ed3\u77f3'},{'name':'\u9888\u690e\u75db'},{'name':'\u7259\u75db'},{'name':'\u5589\u5499\u75db'},{'name':'\u54ee\u5598'},{'name':'\u80ba\u708e'},{'name':'\u75db\u98ce'},{'name':'\u7532\u4ea2'},{'name':'\u6e7f\u75b9'},{'name':'\u8368\u9ebb\u75b9'},{'name':'\u80c3\u708e'},{'name':'\u5173\u8282\u75db'},{'name':'\u652f\u6c14\u7ba1\u708e'},{'name':'\u524d\u5217\u817a\u708e'}],'type_cuisine':[{'name':'\u5bb6\u5e38\u83dc'},{'name':'\u7ca4\u83dc'},{'name':'\u6e58\u83dc'},{'name':'\u5ddd\u83dc'},{'name':'\u4e1c\u5317\u83dc'},{'name':'\u9c81\u83dc'},{'name':'\u5fbd\u83dc'},{'name':'\u95fd\u83dc'},{'name':'\u6d59\u83dc'},{'name':'\u82cf\u83dc'},{'name':'\u5ba2\u5bb6\u83dc'},{'name':'\u65b0\u7586\u7f8e\u98df'},{'name':'\u85cf\u83dc'},{'name':'\u6e05\u771f'},{'name':'\u672c\u5e2e\u83dc'},{'name':'\u53f0\u6e7e\u83dc'},{'name':'\u5185\u8499\u83dc'},{'name':'\u8c6b\u83dc'},{'name':'\u4eac\u83dc'},{'name':'\u695a\u83dc'},{'name':'\u65e5\u672c\u83dc'},{'name':'\u4e1c\u5357\u4e9a\u83dc'},{'name':'\u5370\u5df4\u83dc'},{'name':'\u6cd5\u56fd\u83dc'},{'name':'\u610f\u5927\u5229\u83dc'},{'name':'\u5317\u7f8e\u83dc'},{'name':'\u6697\u9ed1\u6599\u7406'},{'name':'\u5176\u4ed6'}],'type_make':[{'name':'\u7092'},{'name':'\u716e'},{'name':'\u714e'},{'name':'\u7116'},{'name':'\u7096'},{'name':'\u51c9\u62cc'},{'name':'\u84b8'},{'name':'\u70e7'},{'name':'\u70b8'},{'name':'\u70e4'},{'name':'\u7117'},{'name':'\u767d\u707c'},{'name':'\u5176\u4ed6'}],'type_tast':[{'name':'\u8fa3'},{'name':'\u9178'},{'name':'\u751c'},{'name':'\u82e6'},{'name':'\u9999'},{'name':'\u81ed'},{'name':'\u54b8'},{'name':'\u9ebb'},{'name':'\u9c9c'},{'name':'\u7518'}],'type_people':[{'name':'\u5b9d\u5b9d'},{'name':'\u5973\u6027'},{'name':'\u8001\u5e74\u4eba'},{'name':'\u66f4\u5e74\u671f'},{'name':'\u9876\u6881\u67f1'},{'name':'\u8003\u751f'},{'name':'\u4ea7\u5987'},{'name':'\u529e\u516c\u5ba4'},{'name':'\u6559\u5e08'},{'name':'\u4e1a\u52a1\u5458'}]}");
            // For each group, the list under the group's type key fills cookeryItems at the same
            // index i. getJSONArray throws JSONException for a missing key, which ends all parsing
            // and skips setting initialized.
            for (int i = 0; cookeryGroups != null && i < cookeryGroups.length; i++) {
                JSONArray typeArray = jsonObj.getJSONArray(cookeryGroups[i].type);
                if (typeArray != null && typeArray.length() > 0) {
                    cookeryItems[i] = new NamedModel[typeArray.length()];
                    for (int j = 0; j < typeArray.length(); j++) {
                        cookeryItems[i][j] = new NamedModel(j, typeArray.getJSONObject(j));
                    }
                } else {
                    // An empty list under a group key is only logged, and cookeryItems keeps null
                    // in that slot.
                    Log.e("BirdApplication", "CookeryTypes null");
                }
            }

            // Reached only when every table above parsed, so the timer thread never starts with
            // half-built tables.
            initialized = true;
            new AppTimerThread(this).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Cleared so code reading initialized sees that setup is no longer in effect.
        initialized = false;
        Log.e("BirdApplication", "onTerminate()");
    }

    // share mini program to a WeChat session
    public void shareMiniProgram(Context context, String path_command,
        String titles, String desc, Bitmap thumb) {
        // A new API handle is created on every call, with the app id given here.
        final IWXAPI api = WXAPIFactory.createWXAPI(context,
            "YOUR_WECHAT_APP_ID");
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = "https://www.qq.com";
                                                                // 兼容低版本的网页链接
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                                                                // 正式版:0，测试版:1，体验版:2
        miniProgram.userName = "YOUR_MINI_PROGRAM_ID";          // 小程序原始id
        // The caller's path_command selects the mini program page to open.
        miniProgram.path =  path_command;                       // 小程序页面路径；对于小游戏，可以只传入path参数

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = titles;                                     // 小程序消息标题
        msg.description = desc;                                 // 小程序消息描述
        // The cover image must stay under 128k, as the existing note says, for the message to be
        // accepted.
        msg.setThumbImage(thumb);                               // 小程序消息封面图片，小于128k

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The suffix is the current time in milliseconds, so two shares started within the same
        // millisecond get the same transaction string.
        req.transaction = "miniProgram" + String.valueOf(System.currentTimeMillis());
        // transaction字段用于唯一标识一个请求
        req.message = msg;
        // The message goes to a chat session rather than moments or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;         // 场景：朋友="WXSceneSession";
                                                                // scene：发送到会话"WXSceneSession";
                                                                // 朋友圈"WXSceneTimeline";收藏"WXSceneFavorite"
        api.sendReq(req);
    }

    /**
     * Builds and shows a two-button dialog on the given context: no_label is the negative button
     * and yes_label the positive one, each with its own listener, which may be null.
     */
    public void showConfirmDialog(String yes_label, String no_label,
        String title, String message,
        DialogInterface.OnClickListener btn_yes_listener, DialogInterface.OnClickListener btn_no_listener,
        Context context, int icon_resource) {
        // The dialog is built on the context passed in, not on the application, so the caller must
        // pass a context that can show a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //设置标题及图标
        builder.setTitle(title);
        //设置内容
        builder.setMessage(message);
        //设置图标，图片id即可
        if (icon_resource > 0) {
            // Only positive resource ids are used; zero or a negative value shows the dialog
            // without an icon.
            builder.setIcon(icon_resource);
        }
        builder.setNegativeButton(no_label, btn_no_listener);
        builder.setPositiveButton(yes_label, btn_yes_listener);
        //参数都设置完成了，创建并显示出来
        builder.create().show();
    }

    public int applyItemLayout(View itemView, int image_size) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();

        // Density converts the dp constants below into pixels; without displayMetrics, 12dp
        // becomes 12 px and 8dp becomes 8 px.
        float density = displayMetrics != null? displayMetrics.density: 1.0f;
        int margin = (int)(12 * density);           // 12dp
        int padding = (int)(8 * density);           // 8dp
        int iheight = image_size;

        // A size below 1 falls back to 32, which is then scaled like any other size.
        if (iheight < 1) {                          // default 32dp
            iheight = 32;
        }
        // headerHeight is added in raw pixels and not scaled. With density 3 and image_size 32,
        // the height is 96 + 72 + 2 * 24 = 216 and the top padding is 72 + 24 = 96. A view without
        // layout params gets only the padding, and the height is still returned.
        iheight = (int)(iheight * density);
        // The return value below is the same sum as params.height, so callers get the computed
        // height even when no params were set.
        if (params != null) {
            params.height = iheight + headerHeight + (padding * 2);
            itemView.setLayoutParams(params);
        }
        itemView.setPadding(margin, headerHeight + padding,
            margin, padding);
        return iheight + headerHeight + (padding * 2);
    }

    // 判断权限
    public boolean checkPermissions(Context context, String[] permissions) {
        // Every permission is checked before deciding, and the request below asks for the whole
        // list, including permissions that are already granted.
        boolean requestPermissions = false;
        for (int i = 0; i < permissions.length; i++) {
            int perm = ContextCompat.checkSelfPermission(context,
                    permissions[i]);
            if (perm != PackageManager.PERMISSION_GRANTED) {
                requestPermissions = true;
            }
        }
        // 请求权限
        if (requestPermissions) {
            // The context is cast to Activity, so a non-activity context throws ClassCastException
            // here. The request uses code 123, and the result arrives later in that activity's
            // permission callback.
            ActivityCompat.requestPermissions((Activity) context, permissions, 123);
            // False means a request is pending, not that permission was refused; true means all
            // were already granted.
            return false;
        }
        return true;
    }

    /**
     * Returns 0 right away; the catalogue arrives later in the callback. The request carries no
     * activity and starts its counter at 0, and this method has no retry branch.
     */
    public int loadProcesseGoods() {
        String api_url = AppUtils.cdnUrl("/goods/processe_datas");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("uid", 0);

            HttpUtils.postAsync(api_url, req_data, null, 0,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        JSONArray dataJsonArray = AppUtils.optJsonArray(response.json, "datas");

                        // parse data
                        if (dataJsonArray != null && dataJsonArray.length() >= 1) {
                            // A reply with no 'datas' array or an empty one leaves the previous
                            // processeGoods in place.
                            Service[] items = new Service[dataJsonArray.length()];

                            for (int i = 0; i < dataJsonArray.length(); i++) {
                                items[i] = new Service(AppUtils.optJsonObjectAt(dataJsonArray, i));
                            }
                            // The whole array is swapped in one assignment, so readers see either
                            // the old catalogue or the new one.
                            processeGoods = items;
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses a region object and stores it in region only when its id is positive. Otherwise it
     * returns null and keeps the previous region, so callers can test the result.
     */
    public Store parseRegion(JSONObject dataObj) {
        Store item = new Store(dataObj);
        if (item.id > 0) {
            region = item;
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Asks the server for one region's data and reports to callback with (0, null, data) when the
     * data has a positive id, or with 44 otherwise.
     */
    public void fetchRegionData(Activity activity, int parent_region_id, int error_count, ResultCallback callback) {
        String api_url = AppUtils.miniappUrl("/region_data");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("region_id", parent_region_id);
            req_data.put("region_data", 1);

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        // An empty body means the request gave nothing usable; the branches below
                        // decide between retrying and giving up.
                        if (body != null && !body.isEmpty()) {
                            JSONObject dataObj = AppUtils.optJsonObject(response.json, "data");
                            // parse data
                            if (AppUtils.optInt(dataObj, "id") <= 0) {
                                Log.e("BirdApplication", "!!!!!!!!!!!!!!!!!parseRegionDatas");
                                if (callback != null) {
                                    callback.onResult(44, null, null);
                                }
                            } else if (callback != null) {
                                callback.onResult(0, null, dataObj);
                            }
                        } else if (response.httpCode < 64) {
                            // retry with the incremented counter
                            fetchRegionData(activity, parent_region_id,
                                ++response.httpCode, callback);
                        } else {
                            if (callback != null) {
                                callback.onResult(44, null, null);
                            }
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs region and user set: with either null, the put below throws inside the try and the
     * callback is never invoked.
     */
    public void fetchRegionYuanboDatas(Activity activity, int error_count, int stores,
        int distribution, ResultCallback callback) {
        String api_url = AppUtils.miniappUrl("/user_yuanbo_region_data");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("region_id", region.id);
            req_data.put("uid", user.id);
            req_data.put("store", stores);
            req_data.put("distribution", distribution);
            // Latitude and longitude are always sent as 0 here.
            req_data.put("latitude", 0);
            req_data.put("longitude", 0);

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            Log.e("BirdApplication", "getRegionYauanboData datas="
                                + response.body);
                            JSONObject data_obj = AppUtils.optJsonObject(response.json, "data");
                            // This JSONArray named stores exists only inside this block, so the
                            // retry branch below passes the int stores parameter, not this array.
                            JSONArray stores = AppUtils.optJsonArray(response.json, "store_datas");

                            // parse data
                            if (callback != null) {
                                // Success passes both parts of the reply: the 'store_datas' array
                                // as the second argument and the 'data' object as the third.
                                // Either may be null if the reply lacks it.
                                callback.onResult(0, stores, data_obj);
                            }
                        } else if (response.httpCode < 3) {
                            // The retry limit here is 3, much lower than the 64 used by
                            // fetchRegionData and fetchGoodsData.
                            fetchRegionYuanboDatas(activity, ++response.httpCode,
                                stores, distribution, callback);
                        } else if (callback != null) {
                            callback.onResult(44, null, null);
                        }
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears categoryTrees and increments resetCount on every call; the groups argument is not
     * stored.
     */
    public void resetGroups(CategoryTree[] groups) {
        categoryTrees = null;
        resetCount = resetCount + 1;
    }

    /**
     * The callback is called without a null check, so the caller must pass one.
     */
    public void loginApp(final Activity activity, String unionid,
            String openid, int error_count, final ResultCallback callback) {
        String api_url = AppUtils.miniappUrl("/login_app");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("unionid", unionid);
            req_data.put("openid_app", openid);
            // Before a location is known, 0.0 is sent for both coordinates.
            req_data.put("latitude", location != null? location.latitude:0.0);
            req_data.put("longitude", location != null? location.longitude:0.0);

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            JSONObject data_obj = AppUtils.optJsonObject(response.json, "data");

                            // The server's own result code is passed through rather than mapped to
                            // 0 or 44; only an exhausted retry gives 44.
                            callback.onResult(response.result, null, data_obj);
                        } else if (response.httpCode < 3) {
                            loginApp(activity, unionid, openid,
                                ++response.httpCode, callback);
                        } else {
                            callback.onResult(44, null, null);
                        }
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Sends an empty request and, on a non-empty body, passes the whole parsed reply as the third
     * callback argument.
     */
    public void fetchApkInfo(final Activity activity, int error_count, final ResultCallback callback) {
        String api_url = AppUtils.miniappUrl("/apk_info");
        try {
            JSONObject req_data = new JSONObject();

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            if (callback != null) {
                                callback.onResult(0, null, response.json);
                            }
                        } else if (response.httpCode < 3) {
                            fetchApkInfo(activity, ++response.httpCode, callback);
                        } else if (callback != null) {
                            callback.onResult(44, null, null);
                        }
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    public void fetchGoodsGrade(final Activity activity, int rcggid,
        int error_count, final ResultCallback callback) {
        String api_url = AppUtils.regionUrl("/goods_grade_data");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("rcggid", rcggid);

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            JSONObject data_obj = AppUtils.optJsonObject(response.json, "data");

                            if (callback != null) {
                                // A body without a 'data' object is reported as 44, with null
                                // data.
                                callback.onResult((data_obj != null)? 0: 44, null, data_obj);
                            }
                        } else if (response.httpCode < 3) {
                            fetchGoodsGrade(activity, rcggid, ++response.httpCode, callback);
                        } else if (callback != null) {
                                callback.onResult(44, null, null);
                        }
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    // 添加到购物车
    public void addToCart(Goods item, double quantity, final ResultCallback callback) {
        // A group id below 1 fails at once with code 2 and sends no request; the callback must be
        // non-null, because it is invoked without a check.
        if (item.groupId < 1) {
            callback.onResult(2, null, null);
        } else {
            String api_url = AppUtils.tradeUrl("/shopcart_do");
            try {
                JSONObject req_data = new JSONObject();
                // A null region or user throws here, and the catch below reports code 2, so the
                // caller always hears back.
                req_data.put("region_id", region.id);
                req_data.put("goods_id", item.position);
                req_data.put("rcggid", item.groupId);
                req_data.put("uid", user.id);
                req_data.put("count", quantity);                         // 商品数量
                req_data.put("salemax", item.saleMax);

                // currentActivity takes the activity slot and the retry count starts at 0.
                HttpUtils.postAsync(api_url, req_data, currentActivity, 0,
                    new HttpUtils.ResultCallback() {
                        @Override
                        public void onResult(ApiResponse response) {
                            Log.e("BirdApplication", "shopcartDo result=" + response.body);
                            // Any server result other than 0 becomes code 2; this request has no
                            // retry.
                            callback.onResult((response.result==0)? 0: 2, null, null);
                        }
                    });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onResult(2, null, null);
            }
        }
    }

    /**
     * Sends the request and ignores the reply; a null user makes the put throw, which is only
     * printed.
     */
    public void addCookery(int cookery_id) {
        String api_url = AppUtils.miniappUrl("/cookerys_add");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("uid", user.id);
            req_data.put("cookery_id", cookery_id);

            HttpUtils.postAsync(api_url, req_data, null, 0,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the server's result code on a non-empty reply, and 44 once three retries have
     * failed.
     */
    public void recordRegionUsed(Activity activity, int region_id, int error_count, final ResultCallback callback) {
        String api_url = AppUtils.miniappUrl("/region_used_add");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("region_id", region_id);
            req_data.put("uid", user.id);

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            if (callback != null) {
                                callback.onResult(response.result, null, null);
                            }
                        } else if (response.httpCode < 3) {
                            recordRegionUsed(activity, region_id, ++response.httpCode,
                                callback);
                        } else if (callback != null) {
                            callback.onResult(44, null, null);
                        }
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Returns null when goodsSummaries is null or holds no goods with this id.
     */
    public GoodsSummary findGoodsSummary(int goods_id) {
        // Null is handled here so that buildGifts can call this before any catalogue exists.
        if (goodsSummaries == null) {
            return null;
        } else {
            int pos = AppUtils.indexOfGoodsById(goodsSummaries, goods_id);

            return (pos >= 0)? goodsSummaries[pos]: null;
        }
    }

    /**
     * Rows whose gift_id is not in goodsSummaries are skipped and matches are packed to the front. With
     * three rows whose middle gift is unknown, the result is [a, c, null]. Readers must stop at
     * the first null. Null or empty input gives null.
     */
    public Sku[] buildGifts(JSONArray goods_array) {
        Sku[] itemsArray;

        if (goods_array == null || goods_array.length() < 1) {
            itemsArray = null;
        } else {
            // parse basic data
            itemsArray = new Sku[goods_array.length()];
            int skus = 0;

            for (int j = 0; j < goods_array.length(); j++) {
                JSONObject goods_obj = AppUtils.optJsonObjectAt(goods_array, j);
                int gift_id = AppUtils.optInt(goods_obj, "gift_id");
                // A gift is found only if fetchGoodsData has already merged that id into
                // goodsSummaries, so gifts should be fetched before this runs.
                GoodsSummary gift = findGoodsSummary(gift_id);

                if (gift == null) {
                    Log.e("BirdApplication", "!!!!!!!!fill gift cdn error, gift_id=" + gift_id);
                } else {
                    // skus counts filled slots, so matches are packed to the front and unused tail
                    // slots stay null.
                    itemsArray[skus++] = new Sku(gift_id, gift, goods_obj);
                }
            }
            if (goods_array.length() < 1) {
                itemsArray = null;
            }
        }

        return itemsArray;
    }

    public Service[] buildProcesseGoods(JSONArray goods_array, boolean editor) {
        Service[] itemsArray;

        // Returns null until loadProcesseGoods has filled the catalogue, as well as for null or
        // empty input.
        if (processeGoods == null || processeGoods.length < 1 || goods_array == null || goods_array.length() < 1) {
            itemsArray = null;
        } else {
            // parse basic data
            itemsArray = new Service[goods_array.length()];
            int items = 0;

            for (int i = 0; i < goods_array.length(); i++) {
                JSONObject goods_obj = AppUtils.optJsonObjectAt(goods_array, i);
                int goods_id = AppUtils.optInt(goods_obj, "processe_id");
                int pos;
                // Each row's processe_id is matched against the loaded catalogue; rows without a
                // match are logged and skipped.
                Service product = ((processeGoods == null) ||
                    ((pos = AppUtils.indexOfGoodsById(processeGoods, goods_id)) < 0))?
                    null: processeGoods[pos];

                if (product != null) {
                    // As in buildGifts, matched entries are packed to the front and the tail holds
                    // nulls, so readers must stop at the first null.
                    itemsArray[items] = new Service(product);

                    items++;
                    Service service = itemsArray[items-1];
                    AppUtils.optInt(goods_obj, "flag");
                    service.limit = AppUtils.optInt(goods_obj, "goods_id");
                    service.quantity = AppUtils.optInt(goods_obj, "rcggid");
                    service.price = AppUtils.optInt(goods_obj, "price");
                    // Every built entry gets the same editable flag from the editor argument.
                    itemsArray[items-1].editable = editor;
                } else {
                    Log.e("BirdApplication", "!!!!!!!!get processe cdn error, goods_id=" + goods_id);
                }
            }
            if (goods_array.length() < 1) {
                itemsArray = null;
            }
        }

        return itemsArray;
    }

    /**
     * The callback is required, because both outcomes call it without a null check. Success passes
     * the 'datas' array, which may be null, with code 0.
     */
    public void fetchNearbyRegions(Activity activity, double lat, double lng,
        String cregion_id, int error_count, int parent_id,
        boolean fetch_address, final ResultCallback callback) {
        String api_url = AppUtils.miniappUrl("/region_nearby");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("latitude", lat);                      // 纬度，浮点数
            req_data.put("longitude", lng);                     // 经度，浮点数
            // cregion_id is sent under 'key' and parent_id under 'count', and fetch_address
            // becomes 1 or 0 under 'service'.
            req_data.put("key", cregion_id);
            req_data.put("count", parent_id);
            req_data.put("service", ((fetch_address))? 1: 0);

            HttpUtils.postAsync(api_url, req_data, activity, error_count,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        // parse goods data
                        String body = response.body;
                        if (body != null && !body.isEmpty()) {
                            JSONArray dataArray = AppUtils.optJsonArray(response.json, "datas");

                            // parse data
                            callback.onResult(0, dataArray, null);
                        } else if (response.httpCode < 3) {
                            // Every argument is passed unchanged except the counter, which stops
                            // retries once it reaches 3.
                            fetchNearbyRegions(activity, lat, lng, cregion_id,
                                ++response.httpCode, parent_id,
                                fetch_address, callback);
                        } else {
                            callback.onResult(44, null, null);
                        }
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Two modes. With ids null, the request list is built from skipped via collectGoodsIds against
     * goodsSummaries and criteria. With ids given, that same array is filtered in place and sent, so the
     * caller's array is changed. When nothing is left to fetch, this returns 0 and the callback is
     * never invoked. Otherwise it returns the number of ids requested.
     */
    public int fetchGoodsData(int category_id, JSONArray skipped,
        JSONArray ids, int error_count, final ResultCallback callback, String criteria, Activity activity) {
        JSONArray fetched_jsonArray = ids;

        // In this mode the caller's skipped array is only read, and collectGoodsIds fills a fresh
        // array.
        if (ids == null) {			// skip fetched and cdn goods
            fetched_jsonArray = new JSONArray();
            if (skipped != null) {
                AppUtils.collectGoodsIds(skipped, fetched_jsonArray, goodsSummaries, criteria);
            }
        } else {
            Log.e("BirdApplication", "get cdn ids len=" + ids.length());
            int goods_id, pos = 0;

            // drop ids whose goods are already loaded
            while (ids.length() > pos) {
                goods_id = -1;
                try {
                    goods_id = ids.getInt(pos);
                } catch (JSONException e) {
                    // a non-numeric id is kept
                }
                // Non-numeric ids stay at -1 and are kept, as are ids of 0 or less, because only
                // positive ids of goods already loaded are dropped.
                if (goods_id <= 0 || findGoodsSummary(goods_id) == null) {
                    pos++;
                } else {
                    ids.remove(pos);
                }
            }
        }
        // Nothing left to request: returns 0 without sending and without calling back.
        if (fetched_jsonArray.length() < 1) {
            return 0;
        }
        // Kept as a final copy for the callback. A retry passes it as ids, so the filter runs
        // again and drops goods that arrived in the meantime.
        final JSONArray request_ids = fetched_jsonArray;

        // 网址赋值
        String api_url = AppUtils.cdnUrl("/goods/goods_datas");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("ids", fetched_jsonArray);
            req_data.put("page", 1);                // 页数
            req_data.put("effect", 1);
            // page_count is twice the number of ids, so 3 ids ask for a page of 6.
            req_data.put("page_count", fetched_jsonArray.length() * 2);
            req_data.put("minied", category_id);

            // fetch async
            HttpUtils.postAsync(api_url, req_data, activity, error_count, new HttpUtils.ResultCallback() {
                @Override
                public void onResult(ApiResponse response) {
                    // parse goods data
                    if (response.body == null || response.body.isEmpty()) {
                        // An empty body retries until the counter reaches 64, then reports 44.
                        if (response.httpCode < 64) {
                            fetchGoodsData(category_id, skipped,
                                request_ids, ++response.httpCode,
                                callback, criteria, activity);
                        } else if (callback != null) {
                            callback.onResult(44, null, null);
                        }
                    } else {
                        JSONArray dataArray = AppUtils.optJsonArray(response.json, "datas");
                        int error = 0;

                        // A reply without 'datas' reports 44 and leaves goodsSummaries unchanged;
                        // otherwise the merged goods are reported as 0 with null data.
                        if (dataArray == null) {
                            error = 44;
                        } else {
                            GoodsSummary item;

                            // parse goods datas
                            for (int j = 0; j < dataArray.length(); j++) {
                                JSONObject goods_obj = AppUtils.optJsonObjectAt(dataArray, j);
                                item = new GoodsSummary(goods_obj);
                                // Only goods with a positive id that is not yet present are
                                // appended, so goodsSummaries never holds a duplicate id from this merge.
                                // The array grows by one copy per new item.
                                if ((item.id > 0) && (AppUtils.indexOfGoodsById(goodsSummaries, item.id) < 0)) {
                                    goodsSummaries = Arrays.copyOf(goodsSummaries, goodsSummaries.length + 1);
                                    goodsSummaries[goodsSummaries.length - 1] = item;
                                }
                            }
                        }
                        if (callback != null) callback.onResult(error, null, null);
                    }
                }
            });

            // Returns how many ids were sent; the goods themselves arrive later in the callback.
            return fetched_jsonArray.length();
        } catch (Exception e) {
                e.printStackTrace();
        }
        // Reached only when building the request throws, in which case the callback is never
        // invoked.
        return 0;
    }

    /**
     * Sends the address id for the current user and ignores the reply; it always returns 0,
     * whether or not the request was built.
     */
    public int updateAddress(int address_id) {
        String api_url = AppUtils.miniappUrl("/address_update");
        try {
            JSONObject req_data = new JSONObject();
            req_data.put("uid", user.id);
            req_data.put("address_id", address_id);

            HttpUtils.postAsync(api_url, req_data, null, 0,
                new HttpUtils.ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                    }
                });
        } catch (Exception e) {
                e.printStackTrace();
        }
        return 0;
    }

}
