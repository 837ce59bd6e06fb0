/*
 * Shows a map with labelled markers taken from the "opts" intent extra, or the device's own
 * position when no points are given. onCreateSub parses opts into callbackid and a "point" array
 * and builds the MapView, then draws the markers once the map has loaded. Each point supplies x
 * and y for the position, an address used as the marker label and a url; tapping a marker opens
 * that url in Page. Parameter errors are sent as code "-1" to the WebActivity stored in mApp under
 * callbackid, and that entry is removed when the screen is destroyed.
 */
package com.syrerel.mia.spg.plugins.baidu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrerel.mia.spg.BaseActivity;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.Page;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.syrerel.mia.spg.weight.dialog.SDialog;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.OverlayManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocMarker extends BaseActivity {
	/**
	 * Created only by startLocation and set back to null after the first fix, so a non-null value
	 * means a location request is still running.
	 */
	private LocationClient mLocClient;
	private MapView mMapView;
    private BaiduMap mBaiduMap; 
    public MyLocationListener myListener = new MyLocationListener();
    /**
     * Each element must be an object with x, y, address and url, as read in showMarker.
     */
    private JSONArray points=new JSONArray();
    private Option option=null;
    private String callbackid="";
    private OverlayManager manager=null;
	@Override
	protected void onCreateSub(Bundle savedInstanceState) {
		String data=getIntent().getStringExtra("opts");  
		try {
			setTitle(getResources().getString(R.string.locationMarkersTitle));
			// If parsing fails, the screen finishes before any map is made, which leaves mMapView
			// null for onDestroy.
			option=Option.parse(data);
			callbackid=option.getString("callbackid", "");
			points=option.getJSONArray("point");
		} catch (Exception e) {
			e.printStackTrace();
			SDialog.tipMessage(this,"解释参数失败["+data+"]");
			callBack("-1","解释参数失败["+data+"]");
			finish();
			return;
		}
		// Starts at zoom 18; when markers are shown, zoomToSpan later replaces this zoom.
		BaiduMapOptions mapOptions =new BaiduMapOptions().compassEnabled(false)
				.mapStatus(new MapStatus.Builder().zoom(18).build())
				.mapType(BaiduMap.MAP_TYPE_NORMAL)
				.zoomControlsEnabled(false)
				.scaleControlEnabled(true);
		mMapView = new MapView(this,mapOptions);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// Every marker made in showMarker carries its url in the extras Bundle, so b is set for
		// those markers.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				 //获得marker中的数据
                Bundle b = marker.getExtraInfo();
                showMarkerInfo(b.getString("url"));
                return false;
			}
		});
		// Points are only stored until the map has loaded; drawing, or starting location when the
		// list is empty, happens here.
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				showMarker();
			}
		});
		// The map view is added in code to the bodyLayout container rather than declared in a
		// layout.
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.bodyLayout);
		layout.addView(mMapView);
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops the callback target registered under callbackid, even when parsing failed.
		mApp.removeObject(callbackid);
		// Bad parameters finish the screen before the map is made.
		if(mMapView!=null){
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		}
		mMapView=null;
		mBaiduMap=null;
		// 首次定位前关闭时停止定位
		if(mLocClient!=null){
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
		super.onDestroy();
	}
	
  /**
   * Uses battery-saving mode with a 10 s interval. MyLocationListener stops the client after the
   * first report, so only one fix is ever shown.
   */
  private void startLocation(){
	  	LocationClientOption option = new LocationClientOption();
	    option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setScanSpan(10000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		
	  	mLocClient = new LocationClient(this);
  		mLocClient.registerLocationListener(myListener);
	    mLocClient.setLocOption(option);
  		mLocClient.start();
  }

  
  
  private void showMarker(){  
	   // Clears existing overlays so a repeated load callback does not add duplicate markers.
	   mBaiduMap.clear(); 
	   try {
		  List<OverlayOptions> overlayOptions=new ArrayList<OverlayOptions>();
		  int size=points.length();
		  // With no points, the user's own location is shown instead.
		  if(size==0){
			  startLocation();
			  return;
		  }
		  for (int i = 0; i < size; i++) { 
			  JSONObject node=points.getJSONObject(i); 
			  MarkerOptions option=new MarkerOptions(); 
			  // x is used as latitude and y as longitude: {"x":39.9,"y":116.4} becomes
			  // LatLng(39.9, 116.4).
			  option.position(new LatLng(node.getDouble("x"), node.getDouble("y")));
			  // A missing key or bad value throws here and takes the error path below.
			  option.icon(getMarkerView(node.getString("address")));
			  Bundle bundle = new Bundle();
			  bundle.putString("url", node.getString("url"));  
			  option.extraInfo(bundle); 
			  overlayOptions.add(option);
		  } 
		  outMarkerToMap(overlayOptions); 
		  /**
		   * 地图移动到中心
		   * */
			LatLng ll =mBaiduMap.getMapStatus().target;
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
	} catch (Exception e) {
		  // Location is started before finish. onDestroy then finds mLocClient set and stops it.
		  startLocation();
		  e.printStackTrace(); 
		  callBack("-1", "解释参数错误");
		  SDialog.tipMessage(this, "解释参数错误");
		  finish();
	 }
  }
  /**
   *  输出数据到百度Marker 
   */
  private void outMarkerToMap(final List<OverlayOptions> overlayOptions){
	  // The manager is given the prepared marker list and claims marker clicks by returning true.
	  manager=new OverlayManager(mBaiduMap){
		@Override
		public boolean onMarkerClick(Marker marker) {
			return true;
		}
		@Override
		public List<OverlayOptions> getOverlayOptions() {
			return overlayOptions;
		}
	  }; 
	  manager.addToMap();
	  // Fits the view to every added marker.
	  manager.zoomToSpan();  
  }
  private BitmapDescriptor getMarkerView(String title){
	// The label view is inflated, filled with the address and rendered into a bitmap used as the
	// marker icon.
	View view = getLayoutInflater().inflate(R.layout.loc_marker_view, null);
	TextView mText=(TextView)view.findViewById(R.id.activity_mapmarker_text);
	mText.setText(title);
	return BitmapDescriptorFactory.fromView(view);
  }
  
  private void showMarkerInfo(String url){
	  // An empty url only shows a tip; otherwise Page is opened with the bin root and opts of the
	  // form {"url": url}.
	  if(url.equals("")){
		  SDialog.tipMessage(this, "详情模块未指定");
	  }else {
		  try {
			JSONObject opts =new JSONObject();
			opts.put("url", url);
			Intent intent=new Intent(this,Page.class);
			intent.putExtra("root",Config.getBin());
			intent.putExtra("opts", opts.toString());
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			SDialog.tipMessage(this, e.getMessage());
		}
	  }
  }
  private void callBack(String code,String message){
		// Only a WebActivity gets the result; any other stored object, or none, means the result
		// is dropped.
		Object object=mApp.getObject(callbackid);
		if(object!=null&&object instanceof WebActivity){
		  ((WebActivity)object).jsCallBack(callbackid, code, message);  
	    }
  }
  
/**
 * This screen handles no messages.
 */
@Override
protected void onHandleMessage(Message m) {
	}
  
//实现定位回调监听
	private class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation l) {
			// map view 销毁后不在处理新接收的位置
			if (l == null || mMapView == null)
				return;
			// Built from the fix, and used as the target the map animates to.
			LatLng latlng=new LatLng(l.getLatitude(), l.getLongitude());  
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(l.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(l.getDirection())
					.latitude(l.getLatitude())
					.longitude(l.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData); 
			MyLocationConfiguration.LocationMode lm=MyLocationConfiguration.LocationMode.NORMAL;
			mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(lm, true, null)); 
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(latlng);
			mBaiduMap.animateMapStatus(msu); 
			// Stopping and nulling the client after the first fix means later scheduled reports
			// are not handled, and onDestroy has nothing left to stop.
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
			mLocClient=null;
		}
	} 
}
