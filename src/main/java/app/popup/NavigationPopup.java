/*
 * Offers driving directions to the current order's location through external map apps, chosen by
 * buttons in a full-height, dimmed popup. The constructor inflates the layout, sends four buttons'
 * clicks to onClick and sets up the window. A tap that ends above the inner layout dismisses the
 * popup. For two of the buttons, onClick first checks with isPackageInstalled that the matching
 * app is present. It then launches a route URI built from order, or shows a tip and opens the
 * store page instead. The third button relies only on the system finding an activity for its URI.
 * The order field must be assigned before any map button is tapped.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.renvodor.masses.R;

import app.data.Order;

public class NavigationPopup extends PopupWindow implements View.OnClickListener {

    public Button amapButton;
    public Button baiduButton;
    public Button txButton;
    public Button cancelButton;

    public View view;
    public Context context;
    /**
     * Supplies the latitude, longitude and address used in every route URI.
     */
    public Order  order;

    /**
     * Builds the window but does not show it; the caller must show it.
     */
    @SuppressLint("InflateParams")
    public NavigationPopup(Context context) {

        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.popw_navito, null);

        amapButton = (Button) view.findViewById(R.id.popwnavito_btn_amap);
        baiduButton = (Button) view.findViewById(R.id.popwnavito_btn_baidumap);
        txButton = (Button) view.findViewById(R.id.popwnavito_btn_txmap);
        cancelButton = (Button) view.findViewById(R.id.popwnavito_btn_cancel);


        cancelButton.setOnClickListener(this);
        baiduButton.setOnClickListener(this);
        amapButton.setOnClickListener(this);
        txButton.setOnClickListener(this);

        this.setContentView(view);

        // Set the hidden field so the popup is laid out in screen coordinates
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(this,true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        this.setClippingEnabled(false);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // A slightly darker dim than the lucky popup's background.
        ColorDrawable dw = new ColorDrawable(0x90000000);
        this.setBackgroundDrawable(dw);

        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Compares the touch's y in the root view with the inner layout's top. With top at
                // 1200, releasing at y 800 dismisses the popup and releasing at 1300 does not.
                int top = view.findViewById(R.id.llyo_pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch, so nothing passes through to the screen
                // behind.
                return true;
            }
        });


    }

    /**
     * Reads the full list of installed packages and checks for an exact match on the given name. A
     * null list gives an empty name list, so the answer is false.
     */
    public final boolean isPackageInstalled(Context context, String packageNames) {
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> pInfos = pm.getInstalledPackages(0);
        ArrayList<String> allPkgNames = new ArrayList<>();
        if(pInfos != null){
            for(int i = 0; i < pInfos.size(); i++){
                String packageName = pInfos.get(i).packageName;
                allPkgNames.add(packageName);
            }
        }
        //判断是否安装第三方应用
        return allPkgNames.contains(packageNames);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.popwnavito_btn_amap:
                if (isPackageInstalled(context, "com.autonavi.minimap")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setPackage("com.autonavi.minimap");
                    try {
                        // The route URI takes the order's coordinates as the destination. A
                        // malformed URI is only logged, and then nothing starts.
                        Intent navigationIntent = Intent.getIntent("amapuri://route/plan/?dlat=" + order.latitude + "&dlon=" + order.longitude + "&d&dev=0&t=0");
                        context.startActivity(navigationIntent);    //启动调用
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(context, R.string.order_navito_tips, Toast.LENGTH_LONG).show();
                    Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Opening the store page only when some activity can handle it avoids a crash
                    // on devices without a store app.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            break;

        case R.id.popwnavito_btn_baidumap:

            if (isPackageInstalled(context, "com.baidu.BaiduMap")) {
                Intent intent = new Intent();
                // This destination is written latitude, longitude, as in the other two URIs.
                intent.setData(Uri.parse("baidumap://map/direction?destination=" + order.latitude + "," + order.longitude + "&mode=driving"));
                context.startActivity(intent);

            }
            else
            {
                Toast.makeText(context, R.string.order_navito_tips, Toast.LENGTH_LONG).show();
                Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }

            break;

        case R.id.popwnavito_btn_txmap:
            // No install check here: resolveActivity decides, and if nothing can handle the URI a
            // tip is shown instead.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("qqmap://map/routeplan?type=drive&to=" + order.address + "&tocoord=" + order.latitude + "," + order.longitude));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
            else {
                Toast.makeText(context, R.string.order_navito_tips, Toast.LENGTH_LONG).show();
            }
            break;

        default:
            break;

        }
    }
}
