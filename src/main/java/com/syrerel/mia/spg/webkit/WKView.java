package com.syrerel.mia.spg.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.libs.Logs;

public class WKView extends WebViewClient {
	private Handler mHandler = null;
	
	public WKView(Handler handler){
		mHandler = handler;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("adms://")){
    		mHandler.sendMessage(IUtils.Message(203, url));
    	}else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
    	} else {
    		view.loadUrl(url);
    	}
		// Returning true means the WebView never loads the URL by itself. Non-adms links are
		// reloaded through view.loadUrl, and tel: and mailto: links are dropped.
		return true;
    } 
    
    @Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	Logs.i(url);
    	view.requestFocus();
    	view.setFocusable(true);
    	mHandler.sendMessage(IUtils.Message(301, ""));
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		// The script drains the queue one entry every 10 ms. Each entry is a separate navigation,
		// so rapid JSCall calls are not lost. Objects are JSON-stringified; other values are
		// appended as they are.
		String jsInterface = "javascript: "
			   				+"var executeQueue__ = [], timerIntervalId__ = null; "
							+"window.isAndroid = true; "
							+"function executeJavaScript__(){ "
							+"if(executeQueue__.length == 0){ "
							+"window.clearInterval(timerIntervalId__); "
							+"timerIntervalId__ = null; "
							+"} else { "
							+"var param__ = executeQueue__.shift(); "
							+"if (param__ && typeof(param__) == 'object') "
							+"param__ = JSON.stringify(param__); "
							+"document.location.href ='adms://'+param__; "
			   				+"} "
							+"} "
							+"window.JSCall = function(param){ "
							+"executeQueue__.push(param); "
							+"if (timerIntervalId__ == null) { "
							+"executeJavaScript__(); "
							+"timerIntervalId__ = window.setInterval(executeJavaScript__, 10); "
							+"\t} "
							+"} ";
		view.loadUrl(jsInterface); 
		mHandler.sendMessage(IUtils.Message(302, ""));
		// Code 202 carries a JavaScript snippet as its payload. It is sent here only after the
		// bridge script has been injected.
		mHandler.sendMessage(IUtils.Message(202, "miaOnStart();"));
		
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		view.stopLoading();
		mHandler.sendMessage(IUtils.Message(303, "["+errorCode+"]"+description));
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Every SSL error cancels the load.
		handler.cancel();
	}
    
}
