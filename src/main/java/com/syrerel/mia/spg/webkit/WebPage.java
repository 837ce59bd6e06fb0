/*
 * A WebView set up for app pages. JavaScript, DOM storage, databases, geolocation, file access and
 * multiple windows are on. Zoom, form saving and caching are off, and rendering is in software.
 * The WKChrome and WKView clients both receive the same Handler, so page events from both reach
 * one place. Downloads are handed to the system as a view intent.
 */
package com.syrerel.mia.spg.webkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebPage extends WebView{
	private Context context = null;
	public WebPage(Context context) {
		// Without a caller's Handler, a new Handler is made, so the clients' messages go to a
		// handler no one else holds.
		this(context,new Handler());
	}
	public WebPage(final Context context, Handler handler) {
		super(context);
		this.context = context;
    	setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	setVerticalScrollBarEnabled(false);
		setWebChromeClient(new WKChrome(context,handler));
		setWebViewClient(new WKView(handler));
		// Together with LOAD_NO_CACHE below, every load fetches fresh content.
		clearCache(true);
		requestFocus();
		setFocusable(true);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		WebSettings set = getSettings();  

		set.setSaveFormData(false);
		set.setSupportZoom(false);
		set.setBuiltInZoomControls(false);
		set.setJavaScriptEnabled(true);
		//设置window.open() 弹出新窗口 
		set.setSupportMultipleWindows(true);
		set.setAllowFileAccess(true);
			
		set.setBlockNetworkImage(false);// 不阻止网络图片加载
		set.setDatabaseEnabled(true); 
		set.setDomStorageEnabled(true);
		set.setGeolocationEnabled(true);
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);//强制关闭硬件加速
		// Web databases are stored in the app-private "database" directory.
		String cacheDirPath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();  
        set.setDatabasePath(cacheDirPath);  
		set.setDefaultFontSize(16);
		set.setDefaultFixedFontSize(16);
		
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);//浏览器的缓存mod，不允许
		
        setDownloadListener(new MyWebViewDownLoadListener());
	}
	
	
	/**
	 * Each download URL is opened with ACTION_VIEW through the context stored at construction, so
	 * another app handles it.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {  
        @Override  
        public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype, long contentLength) {  
            Uri uri = Uri.parse(url);  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            context.startActivity(intent); 
        }  
    }
}
