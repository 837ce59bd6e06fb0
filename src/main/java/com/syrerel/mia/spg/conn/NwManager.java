package com.syrerel.mia.spg.conn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrerel.mia.spg.IUtils;

import org.json.JSONObject;

public class NwManager {

	public static int state(Context context) {
		int code = 101;
		try {
			ConnectivityManager coon = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (coon != null) {
				NetworkInfo[] mNWInfos = coon.getAllNetworkInfo();
				if (mNWInfos != null) {
					for (int i = 0; i < mNWInfos.length; i++) {
						if (mNWInfos[i].getState() == NetworkInfo.State.CONNECTED) {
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
		String moblieName = "";
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null && info.isAvailable()) {
					NetworkInfo.State state = info.getState();
					if (NetworkInfo.State.CONNECTED == state) {
						moblieName = IUtils.Null(info.getExtraInfo(),"");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			moblieName = "";
		}
		return moblieName;
	}
	
	public static String getNetworkInfo(Context act) {
		JSONObject mI = new JSONObject();
		try {
			mI.put("code","0");
			mI.put("desc", "网络已关闭");
			ConnectivityManager connectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					int type = info.getType();
					if(type == 0){
						mI.put("code","2");
						mI.put("desc", "mobile");
					}else if(type == 1){
						mI.put("code","1");
						mI.put("desc", "wifi");
					}else{
						mI.put("code",3);
						mI.put("desc", type);
					}
				}
			}
	   }catch(Exception e){
		    e.printStackTrace();
	   }
	   return mI.toString();
	}
}
