/*
 * Reacts to system broadcasts. On a connectivity change it relays an app-level
 * "action.network.state" broadcast, guarded by the app permission, and logs the current network.
 * After boot it starts the message service inside this app's package.
 */
package com.syrerel.mia.spg.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ReceiverImpl extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// Intents with no action are ignored entirely.
		if(action != null){

			// 判断联网状态
		   if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			   // The relay is sent before logging, so listeners are notified even if the logging
			   // step throws.
			   context.sendBroadcast(new Intent("action.network.state"), IFlag.PERMISSION);
			   this.logNetworkState(context, intent);
		   }
		   if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				// 开机后启动消息服务
				Intent service = new Intent(IFlag.ACTION_MESSAGE_SERVICE).setPackage(context.getPackageName());
				context.startService(service);
			}
		}
		
	}
	private void logNetworkState(Context context,Intent intent){
		try {
			
			ConnectivityManager conn_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = conn_manager.getActiveNetworkInfo();
			
			// A null active network means there is no connection at all, and it takes the
			// disconnected branch.
			if(activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
				
				NetworkInfo netWorkInfoMobile = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo netWorkInfoWifi = conn_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				// The "connected" line is logged only when Wi-Fi or mobile reports connected. An
				// active network of any other type produces no log line.
				if((netWorkInfoWifi != null && netWorkInfoWifi.isConnected()) || (netWorkInfoMobile != null && netWorkInfoMobile.isConnected())){
					Logs.d("网络已连接..." + activeNetwork.getTypeName() + "/" + activeNetwork.getExtraInfo());
				}
				
			}else{
				Logs.d("网络已断开...");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
