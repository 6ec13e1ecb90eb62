/*
 * Full-screen popup that shows one courier's name, phone and position on an AMap map, with buttons
 * to close or dial. The constructor inflates the layout, passes the saved state to
 * MapView.onCreate and enables the map controls. A caller then sets expresserId and calls
 * loadExpresser, which posts it as expresser_id and, on a reply with a data object, builds a Shop
 * that fills the texts, places or moves the one marker and centers the camera. The phone button
 * dials only after such a load has set expresser.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import app.data.ApiResponse;
import app.data.Shop;
import app.net.http.AppUtils;
import app.net.http.HttpUtils;
import app.util.DebugLog;

import java.lang.reflect.Field;

import net.renvodor.masses.BirdApplication;
import net.renvodor.masses.R;

import org.json.JSONObject;

/******************************************************************************************************
 * 配送人员信息弹出窗口
 * ****************************************************************************************************/
public class ExpresserPopup extends PopupWindow implements View.OnClickListener{

	public View rootView;

	public Context context;

	public MapView mapView;
	
	public AMap map;
	
	/**
	 * Sent as expresser_id; stays 0 until a caller sets it.
	 */
	public int expresserId = 0;
	
	public TextView cancelButton;
	
	public TextView phoneButton;
	
	public TextView nameText;
	
	/**
	 * Created on the first successful load and reused by later loads.
	 */
	public Marker marker;
	
	/**
	 * Null until a load returns data; the phone button checks it.
	 */
	public Shop expresser;
	
	public BirdApplication app;

	@SuppressLint("InflateParams")
	public ExpresserPopup(Context context, Bundle savedInstanceState) {
		super(context);

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.popw_expresser, null);
		
		cancelButton = (TextView) rootView.findViewById(R.id.popexpresser_tv_cancel);
		cancelButton.setOnClickListener(this);

		phoneButton = (TextView) rootView.findViewById(R.id.popexpresser_tv_phone);
		phoneButton.setOnClickListener(this);

		nameText = (TextView) rootView.findViewById(R.id.popexpresser_tv_name);
		mapView = (MapView) rootView.findViewById(R.id.popexpresser_map);
		// The MapView receives the saved state before getMap is called below.
		mapView.onCreate(savedInstanceState);

		this.setContentView(rootView);

		try {
			Field field=PopupWindow.class.getDeclaredField("mLayoutInScreen");  
			field.setAccessible(true);  
			field.set(this, true);  
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		/* 设置弹出窗口特征 */
		this.setClippingEnabled(false);  
		// 获取/设置焦点
		this.setFocusable(true);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(context.getResources().getDisplayMetrics().heightPixels);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAnimation);
		
		this.setBackgroundDrawable(new ColorDrawable(0x90000000));

		/* 设置触摸外面时消失 */
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touches released above the name text close the popup.
				int top = nameText.getTop();

				/* 获得点击的坐标 */
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					/* 判断是否在选择区域内，如果不在选择区域内，则关闭 */
					if (y < top) {
						dismiss();
					}
				}

				return true;
			}
		});

		

		//实例化地图对象
		map = mapView.getMap();

		//开启定位按钮
        map.getUiSettings().setMyLocationButtonEnabled(true); 

		UiSettings settings = map.getUiSettings();

		settings.setZoomControlsEnabled(true);
		settings.setCompassEnabled(true);
        // 是否可触发定位并显示定位层
		settings.setMyLocationButtonEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
				
	}
	
	/**
	 * retry is forwarded to postAsync; each retry after an empty body passes the incremented
	 * count.
	 */
	public final void loadExpresser(int retry)
	{
		String url = AppUtils.miniappUrl("/region_expresser_data");
		try {
			
			JSONObject jParam = new JSONObject();
			jParam.put("expresser_id", expresserId);

			// The context must be a BaseActivity; otherwise the cast throws, the catch below
			// prints it and no request is sent.
			BaseActivity ba = (BaseActivity)context;
			app.apiClient
					.postAsync(url, jParam, ba, retry, new HttpUtils.ResultCallback(){

						@Override
						public void onResult(ApiResponse rsp) {
							
							DebugLog.logAppended(DebugLog.builder("getExpresserData Datas="), rsp.body, "TAG");
							// An empty body is retried while the response's httpCode is below 3,
							// passing the incremented value as the next retry. After that, a
							// timeout tip shows and the popup closes.
							if(null == rsp.body || rsp.body.isEmpty())
							{
								if(rsp.httpCode < 3)
								{
									rsp.httpCode++;
									loadExpresser(rsp.httpCode);
									return;
								}
								else
								{
									Resources res = context.getResources();
									String s = res.getString(R.string.data_timeout);
									Toast.makeText(context, s, Toast.LENGTH_LONG).show();
									
									dismiss();
								}
								
							}
							else
							{
								JSONObject jData = AppUtils.optJsonObject(rsp.json, "data");
								// A reply without a data object shows the no-courier tip but,
								// unlike the empty-body timeout, leaves the popup open.
								if(null != jData)
								{
									expresser = new Shop(jData);
									Shop e = expresser;
									nameText.setText(e.name);
									phoneButton.setText(e.phone);
									LatLng mLatLng = new LatLng(e.latitude, e.longitude);
									
									MarkerOptions markerOption = new MarkerOptions();
									markerOption.position(mLatLng);
									markerOption.title(e.name).snippet(e.name);
									markerOption.draggable(false);
									markerOption.icon(BitmapDescriptorFactory.fromBitmap(
											BitmapFactory.decodeResource(context.getResources(), 
													R.drawable.ic_expresser)));
									markerOption.setFlat(true);// 设置marker平贴地图效果

									// Only one marker exists per popup: the first load adds it,
									// later loads replace its options.
									if(null == marker)
									{
										marker = map.addMarker(markerOption);
									}//end of if(null == marker)
									else
									{
										marker.setMarkerOptions(markerOption);
									}
									
									// Centers the camera on the courier at zoom 16.
									map.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 16));
									
								}//end of if(null != jData)
								else//if(null != jData)
								{
									Resources res = context.getResources();
									String s = res.getString(R.string.order_expresser_none);
									Toast.makeText(context, s, Toast.LENGTH_LONG).show();
								}
								
							}//end of else
							
						}});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.popexpresser_tv_cancel:
			dismiss();
			break;

		case R.id.popexpresser_tv_phone:
			
			// Before a load succeeds, a phone tap only shows the no-courier tip.
			if(null == expresser)
			{
				Resources res = context.getResources();
				String s = res.getString(R.string.order_expresser_none);
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
			else
			{
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + expresser.phone);
				intent.setData(data);
				context.startActivity(intent);
				
			}
			break;
		}
	}
}
