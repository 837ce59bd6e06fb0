/*
 * Delivers one location to a LocListener with status 1 for success or -1 for failure. Each
 * requestLocation call builds its own LocGet and calls start. In TYPE_CACHE mode, a cached
 * LocEntity with a non-empty time is returned at once and no client is created. Otherwise a
 * LocationClient is configured and started, and locReceive turns the first report into a status
 * and message and caches successful fixes. callBack then notifies the listener and stops the
 * client.
 */
package com.syrerel.mia.spg.plugins.baidu;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度地图定位
 */
public class LocGet {
	/**
	 * start checks only for TYPE_CACHE, so any other gettype value performs a live request.
	 */
	public static final int TYPE_CACHE=0;
	public static final int TYPE_REQUEST=1;
	//百度定位客户端
	private LocationClient client=null;
	//定位监听器
    private ClientListener clientListener=null;
    //回调监听器
    private LocListener listener=null;
    //是否第一次接收到回调数据
    private boolean received=false;    
    private int getType=TYPE_CACHE;
    /**
     * Must be set before start, because the LocationClient is built from it. Both requestLocation
     * overloads set it.
     */
    public Context context=null;
    //构造对象
    public LocGet(LocListener loclistener){
    	this.listener=loclistener;
    }
	/**
	 * 启动定位
	 */
    public static void requestLocation(Context context,LocListener loclistener) {
        // This overload leaves getType at TYPE_CACHE, so a cached fix is preferred.
        LocGet locGet=new LocGet(loclistener);
        locGet.context=context;
        locGet.start();
    }
	/**
	 * 启动定位
	 */
    public static void requestLocation(Context context,LocListener loclistener,int gettype) {
        LocGet locGet=new LocGet(loclistener);
        locGet.getType=gettype;
        locGet.context=context;
        locGet.start();
    }
    
	private void start(){
		try {
			if(getType==TYPE_CACHE){
				LocEntity data=LocEntity.getInstance(null);
				// A cache hit calls the listener directly, because no client exists that would
				// need stopping.
				if(!data.time.equals("")){
					listener.onReceive(1, "从缓存中获取位置", data);
					return;
				}
			}
			client = new LocationClient(context);
			clientListener = new ClientListener();
			client.registerLocationListener(clientListener); // 注册监听器
			
			LocationClientOption option = new LocationClientOption();//创建定位设置类
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
			option.setOpenGps(true); // 打开gps
			option.setCoorType("bd09ll"); // 设置坐标类型
			// With a 2000 ms span the client reports repeatedly. received ensures only the first
			// report is delivered.
			option.setScanSpan(2000); // 设置发起定位请求的间隔时间为2000ms
			option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
			option.setNeedDeviceDirect(true); // 返回的定位结果包含手机机头 的方向
			option.setTimeOut(10000);
			client.setLocOption(option); // 设置定位参数
			client.start(); // 调用此方法开始定位
		} catch (Exception e) {
			e.printStackTrace();
			// stop ignores a null client, so this path also works when the exception happened
			// before the client was created.
			callBack(-1, "定位失败["+e.getMessage()+"]", null);
		}
	}
		
	//百度定位监听器
    class ClientListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			locReceive(location);
		}
		public void onReceivePoi(BDLocation poiLocation) {
			locReceive(poiLocation);
		}
	};
    /**
     * 回调主程控制
     */
    private void callBack(int status,String message,LocEntity data){ 
		listener.onReceive(status, message, data);
    	// The listener runs before the client is torn down.
    	stop();
    }
    /**
     * 定位回调
     */
    private void locReceive(BDLocation loc){
		// The flag is set before any work, so only the first non-null report is handled, even if
		// the handling throws. A null report does not use up that one chance.
		if(loc==null||received)return;
		received=true; 
		try {
			// Types 61, 66, 68 and 161 count as success; 0, 63, 67 and 167 have fixed messages.
			// Any other type, for example 62, is reported as "定位失败,错误码[62]".
			switch(loc.getLocType()){
			case 0:
				  callBack(-1,"定位结果无效",null);
				  break;
			case 63:
				  callBack(-1,"网络连接失败",null);
				  break;
			case 67:
				  callBack(-1,"离线定位失败",null);
				  break;
			case 167:
				  callBack(-1,"没有对应的位置信息",null);
				  break; 
			case 61://定位成功
			case 66://定位成功
			case 68://定位成功
			case 161://定位成功
				  LocEntity data=new LocEntity(loc);
				  // The fix is cached before the listener runs, so a later TYPE_CACHE request can
				  // reuse it.
				  data.saveCache();
				  callBack(1,"定位成功",data);
				  break;
			default:callBack(-1,"定位失败,错误码["+loc.getLocType()+"]",null);
			}
		} catch (Exception e) {
			// Failures while building or caching the entity are reported as -1 with the exception
			// text.
			callBack(-1,"定位失败,异常信息["+e.getMessage()+"]",null);
		}
	}
    /**
     * 停止定位工作
     */
	private void stop(){
		// Nulling the client after stopping makes repeat calls do nothing.
		if(client==null)return;
		client.unRegisterLocationListener(clientListener);
		client.stop();
    	client=null;
	}  
}
