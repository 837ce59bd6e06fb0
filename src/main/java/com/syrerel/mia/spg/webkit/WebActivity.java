/*
 * Base activity for pages shown in a WebPage. onCreate builds the page, then calls the subclass
 * hook onCreateSub. A broadcast receiver is registered in onResume and unregistered in onPause. It
 * watches a custom network-state action and shows or hides a disconnection popup. It also passes
 * pushed messages into the page as Amia.pushMessage calls. onDestroy releases the popup and the
 * WebView.
 */
package com.syrerel.mia.spg.webkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.IFlag;
import com.syrerel.mia.spg.libs.Logs;
import com.syrerel.mia.spg.weight.dialog.SDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.Window.FEATURE_NO_TITLE;

public abstract class WebActivity extends WebEvent {
	/**
	 * Only broadcasts from senders holding IFlag.PERMISSION reach this receiver, because of how it
	 * is registered in onResume.
	 */
	private BroadcastReceiver mReceiverListener = new BroadcastReceiver(){
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             Logs.d(intent.getAction() + ":::" + WebActivity.this);
             if (action.equals("action.network.state")) {
                 ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                 NetworkInfo gprs = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                 NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                 // The two flags make the popup change only on a real transition. For example, a
                 // second "connected" broadcast finds isOnline already true and does nothing.
                 if ((wifi != null && wifi.isConnected()) || (gprs != null && gprs.isConnected())) {
                	 isOffline = false;
                	 if (!isOnline) {
                		 isOnline = true;
                		 networkTip(false);
					 }
                 }else if ((wifi == null || !wifi.isConnected()) && (gprs == null || !gprs.isConnected())) {
                	 isOnline = false;
                	 if (!isOffline){
                		 isOffline = true;
                		 networkTip(true);
					 }
				 }
             } else if (action.equals("action.message")){
            	 String message = intent.getStringExtra("action.message.key");
            	 // The message must become a valid JavaScript argument, so toJsValue converts it
            	 // before it is placed in the call.
            	 sendMessage(202, "Amia.pushMessage("+toJsValue(message)+")");
             } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){//home
             }
         }
	};
	private boolean isOnline = false,isOffline = false;

	/**
	 * Converts text into a JavaScript literal. JSON objects, arrays, numbers and booleans pass
	 * through: "42" gives 42. A bare word such as hello is read as a string and becomes "hello"
	 * with quotes. The text null parses to JSONObject.NULL, matches no branch, and so ends up
	 * quoted as "null". A Java null gives the literal null.
	 */
	private static String toJsValue(String message) {
		if (message == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(message).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray
					|| value instanceof Number || value instanceof Boolean) {
				return value.toString();
			}
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
		} catch (JSONException e) {
		}
		return JSONObject.quote(message);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(FEATURE_NO_TITLE );
		//request tag,no title bar
		try {
			// If this throws, mPage stays null. loadUrl then fails inside its own try and shows an
			// error dialog.
			mPage = new WebPage(this,mHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
        onCreateSub(savedInstanceState);
		//initialization page
        View leftBtn = findViewById(R.id.btn_left);
		// The button lookup runs after onCreateSub, so it finds only views the subclass has set by
		// then. A missing button is skipped.
		if(leftBtn!=null){
			ImageButton button = (ImageButton)leftBtn;
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
		}
    }
	
	private PopupWindow mPw = null;
	
	/**
	 * Any existing popup is closed first, so at most one tip is shown. A value of false only
	 * closes it.
	 */
	private void networkTip(boolean b){
		networkTipClose();
		if(b){
			//mPw设置一个视图
			LinearLayout mLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.network_popupwindow, null);
			LinearLayout sLayout = (LinearLayout) mLayout.findViewById(R.id.network_popupwindow_layout);
			sLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mPw != null && mPw.isShowing()){
						mPw.dismiss();
						mPw = null;
						// Above API level 10 the popup opens the general settings screen;
						// otherwise it opens the wireless settings screen. The listener returns
						// false, so the touch is not consumed.
						if (Build.VERSION.SDK_INT > 10 ) {
							startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
						} else {
							startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
		             }
					return false;
				}
			});
			TextView mTv = (TextView) mLayout.findViewById(R.id.network_tip_message);
			mTv.setText("网络连接已断开...");
			mPw = new PopupWindow(this);
			mPw.setBackgroundDrawable(new BitmapDrawable());
			mPw.setAnimationStyle(R.style.popupWindowAnimation);
			mPw.setFocusable(true);
			mPw.setTouchable(true);
			mPw.setOutsideTouchable(true);
			mPw.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mPw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mPw.setContentView(mLayout);
			mPw.update();
			LinearLayout layout = new LinearLayout(this);
			// The popup drops down 48 pixels below a new, empty layout used as its anchor.
			mPw.showAsDropDown(layout, 0, 48);
		}
	}
	
	private void networkTipClose(){
		if (mPw != null && mPw.isShowing()) {
			mPw.dismiss();
		}
		mPw = null;
	}
	
	public abstract void onCreateSub(Bundle savedInstanceState);
	@Override
	public void onDestroy() {
		// Clearing the receiver here makes a later onPause skip unregisterReceiver.
		mReceiverListener = null;
		networkTipClose();

		if (mPage != null) {
			mPage.removeAllViews();
			mPage.destroy();
		}
		mPage = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		//网络监听广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.network.state");
		filter.addAction("action.message");
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Paired with unregisterReceiver in onPause, so the receiver is registered only while the
		// activity is resumed.
		registerReceiver(mReceiverListener, filter,IFlag.PERMISSION,null);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		try {
			if (mReceiverListener != null) {
				unregisterReceiver(mReceiverListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	/**
	 *  Load Url
	 * @param url
	 */
	public void loadUrl(String url){
		try {
			mPage.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
			SDialog.tipMessage(this, "加载失败[ "+e.getMessage()+" ]");
		}
	}
	
	public void loadUrlByFile(String file){
		loadUrl("file://"+file);
	}
}
