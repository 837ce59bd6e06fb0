/*
 * Lets the user pick a location on a Baidu map and returns it to the object the application has
 * registered under a callback id. onCreate parses the "opts" intent JSON. If it holds a positive
 * starting point, the map is centred there; otherwise the device location is requested. Map and
 * POI taps replace mLl and reverse-geocode it into mAddress. Centring goes through mHandler.
 * onDestroy sends the final mLl and mAddress back as JSON, so the result is delivered however the
 * screen is closed.
 */
package com.syrerel.mia.spg.plugins.baidu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.syrerel.mia.spg.weight.dialog.SDialog;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import org.json.JSONObject;

public class LocSelect extends Activity {
	
	/**
	 * 出参参数
	 */
	private String callbackid = "";
	/**
	 * The selected point, read by every marker, recentring and reverse geocode. Null means nothing
	 * was chosen, which callBack reports as code -1.
	 */
	private LatLng mLl = null;
	private String mAddress = "";

	private  Option opts = null;
	//地址显示详情
	private TextView txtAddress = null;
	
	/**
	 * 百度地图相关对象
	 */
	private MapView mMapView;
	private BaiduMap mBaiduMap;	
	
	//程序上下文
	public BaseApp mApp = null;	

	/**
	 * Bound to the looper of the thread that built the activity. Only LOC_INFO is handled, and
	 * msg.obj is ignored because setCenterLocation reads mLl directly.
	 */
	final private Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
        	switch(msg.what)
        	{
        	case LOC_INFO:
        		setCenterLocation();
        		break;
        	}
        }
	};
	
	private final int LOC_INFO = -10010;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.loc_select);
		
		mApp = (BaseApp) getApplication();
		
		View backButton = findViewById(R.id.btn_left);
		if (backButton != null) 
		{
			backButton.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		
		final TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText("位置选择");			
		
		txtAddress = (TextView) findViewById(R.id.bar_bottom_address);
		txtAddress.setText("正在查找地址...");

		// Confirming only closes the screen. The choice is delivered by callBack from onDestroy,
		// so back and confirm return the same current selection.
		TextView btnOk = (TextView) findViewById(R.id.bar_bottom_right_button);
		btnOk.setOnClickListener(new OnClickListener()  
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		// 初始化地图View
		BaiduMapOptions option = new BaiduMapOptions();
		option.compassEnabled(false); // 不显示指南针
		option.mapStatus(new MapStatus.Builder().zoom(19).build());	// 地图缩放
		option.mapType(BaiduMap.MAP_TYPE_NORMAL); // 地图类型
		option.zoomControlsEnabled(false); // 缩放按钮
		option.scaleControlEnabled(false); // 不显示比例尺
		
		mMapView = new MapView(this, option);

		RelativeLayout body = (RelativeLayout) this.findViewById(R.id.bodyLayout);
		body.addView(mMapView);
		
		mBaiduMap = mMapView.getMap();
		
		mBaiduMap.setOnMapClickListener(new OnMapClickListener()
		{
			/**
			 * 地图单击事件回调函数
			 * 
			 * @param point
			 *            点击的地理坐标
			 */
			public void onMapClick(LatLng point)
			{				
				mLl = point;
				// A plain map tap has no POI name, so the address is shown without a bracketed
				// suffix.
				queryAddress("");
			}

			/**
			 * 地图内 Poi 单击事件回调函数
			 * 
			 * @param poi
			 *            点击的 poi 信息
			 */
			public boolean onMapPoiClick(MapPoi poi)
			{
				mLl = poi.getPosition();
				queryAddress(poi.getName());
				
				return false;
			}
		});

		try {
			//获取传入参数
			opts = Option.parse(this.getIntent().getStringExtra("opts"));
			//参数获取
			callbackid= opts.getString("callbackid");
			// The point object must hold x, y and address. A missing key or unparsable opts throws
			// into the catch below, which falls back to the device location.
			JSONObject point = opts.getJSONObject("point"); 
			double x = point.getDouble("x");
			double y = point.getDouble("y");
			mAddress = point.getString("address"); 
			//根据传入参数获取信息
			if(x > 0 && y > 0)
			{
				//显示地址
				setCurAddress(mAddress);

				// x becomes the latitude and y the longitude, matching callBack, which writes
				// latitude back as x and longitude as y.
				mLl = new LatLng(x, y);
				//显示坐标
				sendMessage(LOC_INFO, mLl);
			}
			else {
				// Reached when either coordinate is zero or negative, e.g. x=0 with y=116.4, so an
				// unset point falls back to the current device location.
				openLocation();
			}
		} catch (Exception e) {
			e.printStackTrace();
			openLocation();
		}
	}
	/**
	 * 设置地址
	 */
	private void setCurAddress(String address)
	{
		mAddress = address;
		findViewById(R.id.bar_bottom).setVisibility(View.VISIBLE);
		txtAddress.setText(mAddress);		
	}	
	
	/**
	 * On code -1 only the message is shown and mLl stays unchanged. Otherwise mLl is set and
	 * centring is queued. The located address is used when it is non-empty; otherwise it is looked
	 * up by reverse geocoding.
	 */
	private void openLocation()
	{
		//请求当前定位
		LocGet.requestLocation(getApplicationContext(), new LocListener()
		{
			@Override
			public void onReceive(int code, String message, LocEntity locInfo) {
				if (code == -1) {
					SDialog.tipMessage(LocSelect.this, message);
				} else {
					mLl = new LatLng(locInfo.latitude, locInfo.longitude);
					//显示坐标
					sendMessage(LOC_INFO, null);
					if (!locInfo.address.equals("")) {
						setCurAddress(locInfo.address);
					}
					else{
						queryAddress("");
					}
				}
			}
		});		
		
	}
	/**
	 * 发送消息
	 */
	public void sendMessage(int id, Object obj) {
		// Queuing defers setCenterLocation to mHandler instead of running it inside the caller.
		mHandler.sendMessage(IUtils.Message(id, obj));
	}
	/**
	 * 查询地址
	 */
	private void queryAddress(final String poiname) {
		//添加定位标记
		newOverlay();
		
		// newOverlay has already moved the marker. The address arrives later in this listener, and
		// since only reverseGeoCode is issued, the reverse callback is the one that updates the
		// text.
		GeoCoder mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					SDialog.tipMessage(LocSelect.this, "抱歉，未能找到结果");
					setCurAddress("未找到坐标地址");
				} else {
					if(poiname != null && !poiname.equals(""))
					{
						setCurAddress(result.getAddress() + "[" + poiname + "]");
					}
					else{
						setCurAddress(result.getAddress());						
					}
				}
			}
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result)
			 {
				if (result == null
						|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					SDialog.tipMessage(LocSelect.this, "抱歉，未能找到结果");
					// On failure the bar shows a fixed "not found" text, which also becomes
					// mAddress and is returned by callBack.
					setCurAddress("未找到坐标地址");
				}
				else if(poiname != null && !poiname.equals(""))
				{
					// Example: address "X Road" with POI "Y" is shown and returned as "X Road[Y]".
					setCurAddress(result.getAddress() + "[" + poiname + "]");
				}
				else{
					setCurAddress(result.getAddress());						
				}
			}
		});

		// Looks up the address of mLl as it is at the moment of this call.
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mLl));
	}
	/**
	 * 地图居中
	 */
	private void setCenterLocation()
	{		
		try {
			// 定义地图状态
			MapStatus mapStatus = new MapStatus.Builder().target(mLl).build();
			// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
			//改变地图状态
			mBaiduMap.setMapStatus(mMapStatusUpdate);
			
			// Redraws the single marker at the new centre. Exceptions here are only printed,
			// leaving the map as it was.
			newOverlay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 定位信息覆盖物
	 */
	private void newOverlay() {
		// 清除图层上相关的所有覆盖物
		mBaiduMap.clear();
		
		// 构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.location_mark);
		// 构建MarkerOption，用于在地图上添加Marker
		MarkerOptions option = new MarkerOptions()
				.position(mLl).icon(bitmap);
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}
	/**
	 * 数据返回
	 */
	private void callBack() {
		
		JSONObject mResult = new JSONObject();

		try {
			// Result is code 1 with address, x=latitude and y=longitude, or code -1 with a message
			// when no point was chosen.
			mResult.put("code", null == mLl ? -1 : 1); 
			if(null == mLl)
			{
				mResult.put("message", "未选择"); 
			}
			else {
				mResult.put("address", mAddress); 
				mResult.put("x", mLl.latitude); 
				mResult.put("y", mLl.longitude);
			}			
		
			// The caller is looked up by callbackid in the application object. Only a WebActivity
			// receives the result, through jsCallBack.
			Object obj =mApp.getObject(callbackid);

			if(obj instanceof WebActivity)
			{				
				((WebActivity)obj).jsCallBack(callbackid, mResult);
			}
			else{
				SDialog.tipMessage(this,"未找到回调对象");						
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onPause() {
		// The MapView lifecycle is forwarded along with the activity's own.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		
		// Runs after the map is destroyed, since it needs only mLl and mAddress. The entry under
		// callbackid is removed only after the result has been sent.
		callBack();	
		
		mApp.removeObject(callbackid);

		super.onDestroy();
	}

}
