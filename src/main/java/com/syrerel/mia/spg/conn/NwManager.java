/*
 * Reads Android connectivity state through ConnectivityManager in three static helpers: a numeric
 * connected flag, the mobile network's extra info string, and a JSON summary of the active network
 * type. Each catches its own exceptions and falls back to a default result.
 */
package com.syrerel.mia.spg.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrerel.mia.spg.IUtils;

import org.json.JSONObject;

public class NwManager {

	public static int state(Context context) {
		// 101 means no network reported CONNECTED or the lookup failed; 102 means at least one
		// did.
		int code = 101;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
				if (networkInfos != null) {
					for (int i = 0; i < networkInfos.length; i++) {
						if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
							code = 102;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * 取得连接实际代理机
	 * 
	 * @param context
	 * @return
	 */
	public static String getMobileName(Context context) {
		String mobileName = "";
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Stays empty unless the mobile network exists, is available and is connected.
				if (info != null && info.isAvailable()) {
					NetworkInfo.State state = info.getState();
					if (NetworkInfo.State.CONNECTED == state) {
						mobileName = IUtils.Null(info.getExtraInfo(),"");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mobileName = "";
		}
		return mobileName;
	}
	
	public static String getNetworkInfo(Context act) {
		JSONObject result = new JSONObject();
		try {
			// Code "0" with a fixed text is kept when there is no available active network.
			result.put("code","0");
			result.put("desc", "网络已关闭");
			ConnectivityManager connectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					int type = info.getType();
					if(type == ConnectivityManager.TYPE_MOBILE){
						result.put("code","2");
						result.put("desc", "mobile");
					}else if(type == ConnectivityManager.TYPE_WIFI){
						result.put("code","1");
						result.put("desc", "wifi");
					}else{
						// Here code is the number 3 and desc the raw integer type rather than
						// strings, e.g. type 9 gives code 3 and desc 9.
						result.put("code",3);
						result.put("desc", type);
					}
				}
			}
	   }catch(Exception e){
		    e.printStackTrace();
	   }
	   return result.toString();
	}
}
